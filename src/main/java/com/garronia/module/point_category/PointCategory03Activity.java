/*
 * Lists point categories with the first row drawn as a full-width highlight and the rest as
 * standard rows. Each row shows a name, an image and a detail text cut to 100 characters. onCreate
 * reads the launching intent's extras and initViews builds ListAdapter and wires row clicks.
 * refresh then fetches the categories named in the "category" value of layout_param through
 * PointItemCategory.fetchByIds and appends them to items. The items list is only created in
 * ListAdapter's constructor, so initViews must run before refresh, or the fetch callback has no
 * list to fill; a row tap opens the activity named by the first entry of layout_code.
 */
package com.garronia.module.point_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.point.ApiError;
import com.garronia.point.PointItemCategory;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.util.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointCategory03Activity extends AbstractActivity {
    //main layout
    private ListView listView;

    //data table
    private ListAdapter adapter;
    /**
     * Null until ListAdapter's constructor assigns it. The adapter and the fetch callback both use
     * this one list.
     */
    private List<PointItemCategory> items;
    /**
     * JSON text from the layout_param extra, holding the comma-separated category ids.
     */
    private String layoutParam;

    @Override
    protected void initViews() {
        super.initViews();
        listView = (ListView) findViewById(R.id.listView);
        networkFailedLayout = ((LinearLayout) findViewById(R.id.networkFailedLayout));

        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For layout_code "A,B,C" the next class resolves from "AActivity" and receives
                // "B,C". With a single entry it receives an empty string.
                String[] parts = layoutCode.split(",");
                int pSize = parts.length;
                String pRemain = "";
                for(int i=1;i<pSize;i++){
                    if(!pRemain.equals("")){
                        pRemain += ",";
                    }
                    pRemain += parts[i];
                }
                Intent intent = new Intent();
                intent.setClassName(view.getContext(), Session.resolveClassName(parts[0] + "Activity"));
                intent.putExtra("layout_code", pRemain);
                // The tapped category travels as an extra and is picked by position, because every
                // row id is 0.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        screenTag = PointCategory03Activity.class.getSimpleName();

        // When the base activity flags a restart, this returns before the extras are read.
        if (needsRestart)
            return;

        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName =  getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");

        //init
        initViews();
        // The header is set here because this initViews does not set it.
        setupHeader(layoutName);

        //load
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // adapter is null when onCreate returned early on a restart, hence the check.
        if (adapter != null)
            adapter.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRestart)
            return;

        trackScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View v){
        String[] categories;
        try {
            // {"category":"4,8"} gives ids "4" and "8". On a JSONException the id array is empty
            // and the fetch is still made.
            categories = new JSONObject(layoutParam).getString("category").split(",");
        } catch (JSONException e) {
            categories = new String[]{};
            e.printStackTrace();
        }
        PointItemCategory.fetchByIds(this,categories,screenTag,new PointItemCategory.PointItemCategoryListCallback() {

            @Override
            public void onResult(List<PointItemCategory> result, ApiError apiError) {
                // Results are appended to items without clearing it first, and loading is hidden
                // only on success. An error whose code matches appConfig.alertErrorCode becomes an
                // alert; any other becomes an inline message.
                if (apiError == null){
                    hideLoading();
                    items.addAll(result);
                    adapter.notifyDataSetChanged();
                }else{
                    if (apiError.code.equals(appConfig.alertErrorCode)){
                        showErrorAlert(apiError.message);
                    } else {
                        showErrorMessage(apiError.message);
                    }
                }
            }
        });
    }

    /**
     * Picks between two row layouts by position and keeps a distinct holder class for each, so
     * getView can check a recycled view for the right kind before reusing it.
     */
    private class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface,regularTypeface;

        public ListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // This is where the activity's items list first exists; refresh relies on it being
            // set.
            items = new ArrayList<PointItemCategory>();

            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public PointItemCategory getItemAt(int position) {
            return items.get(position);
        }

        public void release() {

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Holder for standard rows, matched by class in getView.
         */
        private class ItemViewHolder {
            NetworkImageView imageView;
            TextView nameView;
            TextView detailView;
            ProgressBar progressBar;
        }
        /**
         * Holder for the position-0 row. Its own class lets getView tell highlight views from
         * standard ones.
         */
        private class HighlightViewHolder {
            NetworkImageView imageView;
            TextView nameView;
            TextView detailView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            final PointItemCategory item;

            // the first row is shown as a full-width highlight
            if (position == 0) {
                HighlightViewHolder holder;
                // The adapter reports a single view type, so the list may hand a standard row back
                // at position 0. The instanceof check makes such a view be replaced by a freshly
                // inflated highlight.
                if (view != null && view.getTag() != null && view.getTag() instanceof HighlightViewHolder) {
                    holder = (HighlightViewHolder) view.getTag();
                } else {
                    view = this.inflater.inflate(R.layout.cell_list_highlight_layout, viewGroup, false);

                    holder = new HighlightViewHolder();
                    holder.imageView = (NetworkImageView) view.findViewById(R.id.imgItem);
                    holder.nameView = (TextView) view.findViewById(R.id.lblName);
                    holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                    holder.nameView.setTypeface(boldTypeface);
                    holder.detailView.setTypeface(regularTypeface);

                    // Image height is two thirds of the display width, measured once per inflated
                    // highlight, so a 1080 px wide display gives 720 px. Display.getSize is used
                    // from API 13 on; older versions fall back to getWidth.
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                    } else {
                        width = display.getWidth(); // deprecated
                    }

                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    params.height = (int) (width / 1.5f);
                    holder.imageView.setLayoutParams(params);

                    view.setTag(holder);
                }

                item = getItemAt(position);

                // fitImage 1 shows the whole image inside the view; any other value fills and
                // crops.
                if (item.fitImage == 1) {
                    holder.imageView.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.imageView.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
                }


                holder.nameView.setText(item.name);
                holder.nameView.setTextColor(appConfig.titleTextColor);

                // item.detail must be non-null, since its length is read directly. Longer texts
                // keep their first 100 characters plus "...", so a 250-character detail shows as
                // 103 characters; texts of 100 or fewer show unchanged.
                String detail = item.detail;
                String text = detail;
                if (detail.length() > 100) {
                    text = detail.substring(0, 100) + "...";
                }
                holder.detailView.setText(text);
                holder.detailView.setTextColor(appConfig.detailTextColor);

                // The progress bar is hidden on every bind. A missing image shows the placeholder,
                // and the null URL drops any image left from a recycled row.
                holder.progressBar.setVisibility(View.GONE);
                if (item.image != null) {
                    holder.imageView.setImageUrl(item.image.url, imageLoader);
                } else {
                    holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                    holder.imageView.setImageUrl(null, imageLoader);
                }


            } else {
                ItemViewHolder holder;
                // Same check as for the highlight: a recycled highlight view fails it, and a
                // standard row is inflated instead.
                if (view != null && view.getTag() != null && view.getTag() instanceof ItemViewHolder) {
                    holder = (ItemViewHolder) view.getTag();
                } else {
                    view = this.inflater.inflate(R.layout.cell_list_layout, viewGroup, false);

                    holder = new ItemViewHolder();
                    holder.imageView = (NetworkImageView) view.findViewById(R.id.imgItem);
                    holder.nameView = (TextView) view.findViewById(R.id.lblName);
                    holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                    holder.nameView.setTypeface(boldTypeface);
                    holder.detailView.setTypeface(regularTypeface);

                    // Standard rows size the image from the width declared in its layout params,
                    // so 300 px wide gives 200 px high. This yields that ratio only when the
                    // layout gives a concrete pixel width.
                    ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                    params.height = (int) (params.width / 1.5f);
                    holder.imageView.setLayoutParams(params);

                    view.setTag(holder);
                }

                item = getItemAt(position);

                if (item.fitImage == 1) {
                    holder.imageView.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.imageView.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
                }

                holder.nameView.setText(item.name);
                holder.nameView.setTextColor(appConfig.titleTextColor);

                // Same 100-character cut as the highlight row, with the same non-null requirement
                // on detail.
                String detail = item.detail;
                String text = detail;
                if (detail.length() > 100) {
                    text = detail.substring(0, 100) + "...";
                }
                holder.detailView.setText(text);
                holder.detailView.setTextColor(appConfig.detailTextColor);

                holder.progressBar.setVisibility(View.GONE);
                // A null URL shows the placeholder and clears what the recycled row last
                // displayed.
                if (item.image != null) {
                    holder.imageView.setImageUrl(item.image.url, imageLoader);
                } else {
                    holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                    holder.imageView.setImageUrl(null, imageLoader);
                }
            }


            return view;
        }

    }

}
