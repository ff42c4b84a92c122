/*
 * Shows point categories in a grid, fetched by the ids in the "category" value of the layout_param
 * JSON from the launching intent. onCreate reads the intent extras and initViews builds
 * GridAdapter and wires cell clicks. refresh then fetches the categories through
 * PointItemCategory.fetchByIds and appends them to the shared items list that the adapter reads
 * for every cell. Tapping a cell opens the activity named by the first entry of the
 * comma-separated layout_code, passing on the remaining entries and the tapped category. initViews
 * must run before refresh, because the fetch callback notifies the adapter that initViews creates.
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
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.ui.util.ScreenUtils;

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

public class PointCategory01Activity extends AbstractActivity {
    //main layout
    private GridView gridView;

    //data table
    private GridAdapter adapter;
    /**
     * Shared by the activity and GridAdapter: the fetch callback appends to it and the adapter
     * reads it by position.
     */
    private List<PointItemCategory> items = new ArrayList<PointItemCategory>();
    /**
     * Raw JSON text from the layout_param extra; refresh reads its "category" key.
     */
    private String layoutParam;

    @Override
    protected void initViews() {
        super.initViews();
        networkFailedLayout = ((LinearLayout) findViewById(R.id.networkFailedLayout));

        gridView = (GridView) findViewById(R.id.gridView);

        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // layoutCode is a comma-separated chain of screen names. The first entry picks the
                // next activity and the rest is rejoined and handed on, so that screen can
                // continue the chain. For "A,B,C" the class resolves from "AActivity" and the new
                // layout_code is "B,C"; a single entry passes on an empty string.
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
                // The category is picked by click position rather than id, since getItemId returns
                // 0 for every cell.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });
        setupHeader(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);
        screenTag = PointCategory01Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();
        layoutCode = extras.getString("layout_code");
        layoutName = extras.getString("layout_name");
        layoutParam = extras.getString("layout_param");

        // On a flagged restart the extras are still read, but no views are built and nothing is
        // fetched.
        if (needsRestart)
            return;

        //init
        initViews();
        setupHeader(layoutName);

        //load
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // adapter is still null when onCreate returned early on a restart, hence the check before
        // the base teardown.
        if (adapter != null)
            adapter.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRestart)
            return;

        // Rebinds the visible cells each time the screen comes back; skipped when initViews never
        // ran.
        if (adapter!=null)
            adapter.notifyDataSetChanged();

        trackScreen("Menu - " + layoutName);
    }

    /**
     * Binds each category to a grid cell with image, bold label and title colour, keeping a
     * ViewHolder in the view tag so recycled cells skip the view lookups.
     */
    private class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface;

        public GridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Replaces the activity's list with a fresh empty one. The adapter reads the outer
            // items field directly, so it shows whatever list that field holds.
            items = new ArrayList<PointItemCategory>();
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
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

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.element_item_grid, viewGroup, false);
                holder = new ViewHolder();
                holder.imageView = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.labelView = (TextView) view.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                holder.labelView.setTypeface(boldTypeface);

                // Image height is two thirds of half the screen width minus 20 px, computed once
                // per inflated cell. A 1080 px screen gives (540 - 20) / 1.5 = 346 px.
                float imgSize = (ScreenUtils.getScreenWidth(PointCategory01Activity.this) / 2.0f) - 20;
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                params.height = (int) (imgSize / 1.5f);
                holder.imageView.setLayoutParams(params);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            PointItemCategory item = getItemAt(position);
            // fitImage 1 shows the whole image inside the view; any other value fills the view and
            // crops.
            if (item.fitImage == 1){
                holder.imageView.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
            }

            holder.labelView.setText(item.name);
            holder.labelView.setTextColor(appConfig.titleTextColor);

            holder.progressBar.setVisibility(View.GONE);
            // Cells without an image show the placeholder. Passing a null URL also drops any image
            // or pending request left from the recycled cell.
            if (item.image != null){
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
            }

            return view;
        }
        private class ViewHolder {
            NetworkImageView imageView;
            TextView labelView;
            ProgressBar progressBar;
        }
    }

    /**
     * Ids come from the comma-separated "category" string, so {"category":"3,7"} gives "3" and
     * "7". Malformed JSON or a missing key leaves an empty id array, and the fetch is still made.
     */
    @Override
    public void refresh(View v){
        String[] categories;
        try {
            categories = new JSONObject(layoutParam).getString("category").split(",");
        } catch (JSONException e) {
            categories = new String[]{};
            e.printStackTrace();
        }
        PointItemCategory.fetchByIds(this,categories,screenTag,new PointItemCategory.PointItemCategoryListCallback() {

            @Override
            public void onResult(List<PointItemCategory> result, ApiError apiError) {
                // On success loading is hidden and results are appended without clearing items
                // first. An error whose code matches appConfig.alertErrorCode is shown as an alert
                // and any other as an inline message; loading is not hidden on either error path.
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
}
