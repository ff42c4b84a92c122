/*
 * Supplies product rows to an Android list widget, each row showing the product image, a bold
 * name, a shortened description and the price. Callers fill it through clear and addItems, both of
 * which notify the widget, which then asks getCount and getView for each visible row. getView
 * inflates cell_feed1 only when no recycled view is passed in, keeps the child views in a
 * ViewHolder stored as the row's tag, and then rebinds every field from the Product. Colours, the
 * currency symbol and the image loader come from the MyApplication instance.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.DisplayUtils;
import co.app.common.util.StringUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.appa4d79a7fca7fa46ad62e034ea95d4265c4d35359.R;
import com.garronia.application.MyApplication;
import com.garronia.point.Product;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 *         Feed Adapter
 */
public class FeedAdapter extends BaseAdapter
{

    /**
     * Child views found once at inflation and kept as the row's tag, so recycled rows skip the
     * lookups.
     */
    public class ViewHolder{
        public View priceLayout;
        public NetworkImageView image;
        public TextView detail;
        public TextView name;
        public TextView price;
        public TextView normalPrice;
        public ProgressBar progressBar;
    }

    private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
    private Context context;
    private MyApplication app;
    private LayoutInflater inflater;
    private List<Product> items;
    private Typeface boldTypeface;
    private Typeface regularTypeface;

    /**
     * Both Noto Sans Thai fonts are read from assets once per adapter; the bold one is for names
     * and the regular one for the other text.
     */
    public FeedAdapter(Context context) {
        this.context = context;
        this.app = (MyApplication) this.context.getApplicationContext();
        this.items = new ArrayList<Product>();
        this.inflater = LayoutInflater.from(this.context);
        this.boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Bold.ttf");
        this.regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
    }

    public Product getFeedItem(int position) {
        return items.get(position);
    }

    public List<Product> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends the products in order, then refreshes the list; if items were null, the given list
     * itself becomes the backing list.
     */
    public void addItems(List<Product> items) {
        if(this.items == null) {
            this.items = items;
        } else {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        return getFeedItem(arg0);
    }

    /**
     * Every row reports id 0, so rows cannot be told apart by id.
     */
    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedAdapter.ViewHolder holder;

        // The layout setup below runs only for fresh rows; a recycled convertView already has its
        // fonts, hidden progress bar and image-area height.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_feed1, parent, false);
            holder = new FeedAdapter.ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.lblName);
            holder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);
            holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
            holder.price = (TextView) convertView.findViewById(R.id.lblPrice);
            holder.normalPrice = (TextView) convertView.findViewById(R.id.lblNormalPrice);
            holder.priceLayout = convertView.findViewById(R.id.priceLayout);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            holder.progressBar.setVisibility(View.GONE);
            holder.name.setTypeface(this.boldTypeface);
            holder.detail.setTypeface(this.regularTypeface);
            holder.price.setTypeface(this.regularTypeface);
            holder.normalPrice.setTypeface(this.regularTypeface);

            // Image area height is the padded screen width at a 3:2 ratio
            View viewImageLayout = convertView.findViewById(R.id.viewImageLayout);
            float padding = this.context.getResources().getDimension(R.dimen.feed1_padding);
            int width  = DisplayUtils.getScreenWidth(this.context);
            ViewGroup.LayoutParams layoutParams = viewImageLayout.getLayoutParams();
            // Example: a width of 720 px and a padding of 16 px give (720 - 32) / 1.5 = 458.67,
            // which the cast truncates to 458 px.
            layoutParams.height = (int)((width - padding * 2.0f) / 1.5f);
            viewImageLayout.setLayoutParams(layoutParams);

            convertView.setTag(holder);

        } else {
            holder = (FeedAdapter.ViewHolder)convertView.getTag();
        }

        // Everything below is set again on each bind, since a recycled row keeps what the previous
        // product set.
        Product item = this.items.get(position);

        // A fitImage of 1 shows the whole image; any other value crops it to fill the area.
        if(item.fitImage==1){
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
// noPrice becomes true when promotionPrice is null, not a number, or zero or less; "0" and "abc"
// hide the price layout, "59.5" shows it.
boolean noPrice = false;
        if(item.promotionPrice!=null){
            try {
                noPrice = Double.parseDouble(item.promotionPrice)<=0;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                noPrice = true;
            } 
        } else {
            noPrice = true;
        }
        if(noPrice){
            holder.priceLayout.setVisibility(View.GONE);
        } else {
            holder.priceLayout.setVisibility(View.VISIBLE);
        }

        holder.name.setText(item.name);

        String detail = StringUtils.cleanText(item.detail);

        // Texts of 150 characters or more are cut to their first 150 characters and gain "...", so
        // an exactly 150-character text gains the ellipsis with nothing removed.
        if (detail.length() >= 150){
            detail = String.format("%s...", detail.substring(0, 150));
        }

        holder.detail.setText(detail);

        // Example: 1234.5 formats as "1,234.50", with separators taken from the default locale.
        NumberFormat nf = new DecimalFormat("###,###,###.00");

        holder.name.setTextColor(this.app.titleColor);
        // Only the name and detail take the app colours here; the price keeps the colour from the
        // layout.
        holder.detail.setTextColor(this.app.textColor);

        // A missing, unreadable, zero or negative price shows a dash and hides the normal price.
        if(noPrice){
            String price = String.format("%s: -", this.context.getString(R.string.price));
            holder.price.setText(price);
            holder.normalPrice.setVisibility(View.INVISIBLE);
        } else {
            // The unguarded parse is reached only after promotionPrice already parsed to a value
            // above zero.
            String price = String.format("%s: %s%s", this.context.getString(R.string.price), this.app.shopInfo.currencySymbol, nf.format(Double.parseDouble(item.promotionPrice)));
            // Whenever there is a promotion price, the normal price is parsed as well; a normal
            // price that is not a number leaves the struck-out text empty.
            String strikeoutPrice = "";
            try {
                strikeoutPrice = String.format("(%s%s)", this.app.shopInfo.currencySymbol, nf.format(Double.parseDouble(item.price)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            holder.price.setText(price);

            // Text comparison: "100" and "100.00" differ, so the struck-out price stays visible
            // for them.
            if (item.promotionPrice.equals(item.price))
            {
                holder.normalPrice.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.normalPrice.setVisibility(View.VISIBLE);
            }
            holder.normalPrice.setText(strikeoutPrice);
            // OR-ing the flag keeps the view's other paint flags; nothing here removes it.
            holder.normalPrice.setPaintFlags(holder.normalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        if(item.image != null){
            // The full-size URL is used on every screen width.
            holder.image.setImageUrl(item.image.url, imageLoader);
        } else {
            holder.image.setDefaultImageResId(R.drawable.noimage_3column);
            // A null URL makes the view drop a recycled row's image and show the placeholder set
            // just before.
            holder.image.setImageUrl(null, imageLoader);
        }


        return convertView;
    }
}
