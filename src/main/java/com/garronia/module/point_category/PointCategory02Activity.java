/*
 * Lists point categories in a single-column ListView, fetched by the ids in the "category" value
 * of the layout_param JSON from the launching intent. onCreate reads the extras and initViews
 * builds ListAdapter and wires row clicks. refresh then fetches the categories with
 * PointItemCategory.fetchByIds and appends them to the shared items list that the adapter reads by
 * position. A row tap opens the activity named by the first entry of the comma-separated
 * layout_code, passing on the rest of the chain and the tapped category. initViews must run before
 * refresh, because the fetch callback notifies the adapter that initViews creates.
 */
package com.garronia.module.point_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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

public class PointCategory02Activity extends AbstractActivity {

    //main layout
    private ListView listView;


    //data table
    private ListAdapter adapter;
    /**
     * Created at field initialisation and not replaced here. The fetch callback appends to it and
     * ListAdapter reads it directly.
     */
    private List<PointItemCategory> items = new ArrayList<PointItemCategory>();
    private String layoutParam;

    @Override
    protected void initViews() {
        super.initViews();
        networkFailedLayout = ((LinearLayout) findViewById(R.id.networkFailedLayout));

        listView = (ListView) findViewById(R.id.listView);

        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Splits the layout_code chain and rejoins every entry after the first with
                // commas. For "A,B" the next class resolves from "AActivity" and receives
                // layout_code "B".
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
                // The row position selects the category, since every row id is 0.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);

            }
        });
        setupHeader(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        screenTag = PointCategory02Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();
        layoutCode = extras.getString("layout_code");
        layoutName = extras.getString("layout_name");
        layoutParam = extras.getString("layout_param");

        // On a flagged restart the extras are kept, but no views are built and nothing is fetched.
        // onDestroy and onResume guard for that case.
        if (needsRestart)
            return;

        //init
        initViews();

        //load
        refresh(null);

    }

    @Override
    public void onDestroy() {
        // adapter stays null when onCreate returned early on a restart.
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
            // Ids come from the comma-separated "category" string, so {"category":"5,9,12"} yields
            // three ids. A JSONException leaves the array empty and the fetch still runs.
            categories = new JSONObject(layoutParam).getString("category").split(",");
        } catch (JSONException e) {
            categories = new String[]{};
            e.printStackTrace();
        }
        PointItemCategory.fetchByIds(this,categories,screenTag,new PointItemCategory.PointItemCategoryListCallback() {

            @Override
            public void onResult(List<PointItemCategory> result, ApiError apiError) {
                // Successful results are added to the end of items, which is not cleared first. An
                // error whose code matches appConfig.alertErrorCode is shown as an alert and any
                // other as an inline message; loading is hidden only on success.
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
     * Binds each category to a list row showing name and image, keeping a ViewHolder in the row's
     * tag so recycled rows skip the view lookups.
     */
    private class ListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface,regularTypeface;

        public ListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            boldTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
            regularTypeface =  Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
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

        private class ViewHolder {
            public NetworkImageView imageView;
            public TextView nameView;
            public TextView detailView;
            public ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.cell_list_layout, viewGroup, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.lblName);
                holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                holder.imageView = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                // Per-row setup runs once per inflated view: the progress bar and the detail label
                // are hidden, so only the name and image show.
                holder.progressBar.setVisibility(View.GONE);

                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);

                holder.detailView.setVisibility(View.GONE);
                // Height is two thirds of the width declared in the image's layout params, so a
                // 300 px width gives 200 px. The ratio only holds when the layout gives a concrete
                // pixel width.
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                params.height = (int) (params.width / 1.5f);
                holder.imageView.setLayoutParams(params);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            PointItemCategory item = items.get(position);
            // fitImage 1 shows the whole image inside the view; any other value fills and crops.
            if (item.fitImage == 1){
                holder.imageView.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
            }
            holder.nameView.setText(item.name);
            // A null URL shows the placeholder and drops any image or pending request left from
            // the recycled row.
            if (item.image != null){
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
            }

            holder.nameView.setTextColor(appConfig.titleTextColor);

            // The tag is set on both branches. The creation branch relies on this line, so a
            // recycled row hands back its holder on the next call.
            view.setTag(holder);
            return view;
        }
    }

}
