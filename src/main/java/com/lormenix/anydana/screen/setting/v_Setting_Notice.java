/*
 * Shows a settings screen that lists notices fetched from a server as rows that expand and
 * collapse one at a time. initView fetches the list with a Volley GET that carries the device
 * language as a query parameter. When RESULT is 0, the parsed entries replace mNotices and the
 * adapter is refreshed. The adapter reads mNotices directly, shows a no-data overlay when the list
 * is empty, and tracks the single expanded row in selectedItem. The back key and the title's left
 * button both run backAction, which asks the parent view to remove the visible view.
 */
package com.lormenix.anydana.screen.setting;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.R;
import com.lormenix.anydana.screen._RootView;
import com.lormenix.anydana.screen._TitleBaseView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class v_Setting_Notice extends _TitleBaseView implements View.OnClickListener {

    private _RootView mParentView = null;
    private View mRoot = null;
    private RecyclerView mRecyclerView;
    private NoticeAdapter mAdapter;
    private ArrayList<NoticeModel> mNotices = new ArrayList<>();
    /**
     * Set by the first back request so repeated presses don't post extra removal loops; initView
     * clears it, and each initView also refetches the notices.
     */
    private boolean mIsRemoveView = false;

    private FrameLayout mLayNoData;
    private RequestQueue mRequestQueue = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_titlebase_left:
                backAction();
                break;
        }
    }

    @Override
    public void initView() {
        mIsRemoveView = false;
        getNotices();
    }

    public v_Setting_Notice(BaseActivity context, _RootView parent) {
        super(context);

        mParentView = parent;

        View root = View.inflate(context, R.layout.layout_setting_notice, null);
        addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mRoot = root.findViewById(R.id.lay_root);
        // The root gets a click listener, so it absorbs taps instead of letting them fall through
        // to views beneath. onClick ignores its id, and with sound effects off the absorbed tap is
        // silent.
        mRoot.setSoundEffectsEnabled(false);
        mRoot.setOnClickListener(this);

        mRecyclerView = mRoot.findViewById(R.id.recycler_view);
        mLayNoData = mRoot.findViewById(R.id.lay_nodata);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter keeps the RecyclerView so a tapped row can look up the holder of the row
        // that is currently expanded and collapse it.
        mAdapter = new NoticeAdapter(mContext, mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);


        setTitle(getResources().getString(R.string.str_716));
        setTitleLeftBtnImage(R.drawable.btn_back);
        setOnTitleLeftBtnClick(this);
    }

    /**
     * Posts a task that calls removeVisibleView and reposts itself every 100 ms while that call
     * returns false, so removal is retried until the parent accepts it.
     */
    private void backAction() {
        if (mIsRemoveView == false) {
            mIsRemoveView = true;
            post(new Runnable() {

                @Override
                public void run() {
                    if (mParentView.removeVisibleView() == false) {
                        postDelayed(this, 100);
                    }
                }
            });
        }
    }

    @Override
    public boolean onBackPressed() {
        backAction();
        return true;
    }


    /**
     * Volley delivers both listeners on the main thread, so this callback may change mNotices and
     * notify the adapter directly. The error listener does nothing, so a failed request leaves the
     * list as it was.
     */
    private void getNotices() {
        StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                "http://notices.example/app_notice_list.jsp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "Response = " + response);

                            JSONObject json = new JSONObject(response);

                            // getInt throws if RESULT is absent, and any non-zero code skips the
                            // rebuild, so the current list stays as it was.
                            int resultcode = json.getInt("RESULT");
                            if( resultcode == 0)   { // success
                                JSONArray resultArr = json.getJSONArray("DATA");

                                // The list is cleared before rebuilding, so a refetch replaces the
                                // previous entries rather than appending to them.
                                mNotices.clear();

                                for (int i = 0; i < resultArr.length(); i++) {
                                    JSONObject noticeObj = resultArr.getJSONObject(i);
                                    String title = noticeObj.getString("title");
                                    String date = noticeObj.getString("uptime");
                                    String content = noticeObj.getString("content");

                                    mNotices.add(new NoticeModel(title, date, content));
                                }

                                mAdapter.notifyDataSetChanged();
                            }
                        }   catch (Exception e) {
                            // A malformed body or an entry missing title, uptime or content lands
                            // here; the trace is printed and notifyDataSetChanged below is
                            // skipped.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                })  {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put("LANGAGE", Locale.getDefault().getLanguage());
                }   catch (Exception e) {
                    params.put("LANGAGE", "en");
                }

                return params;
            }

            @Override
            public String getUrl() {
                Uri.Builder builder = Uri.parse(super.getUrl()).buildUpon();
                try {
                    for (Map.Entry<String, String> entry : getParams().entrySet()) {
                        builder.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                }   catch (AuthFailureError e) {
                    // If building the params fails, the request falls back to the bare URL without
                    // a language.
                    return super.getUrl();
                }
                return builder.build().toString();
            }
        };

        // One queue is created on the first fetch and reused afterwards.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        mRequestQueue.add(jsonRequest);
    }


    /**
     * Immutable holder for one notice; date holds the server's uptime string unchanged.
     */
    public static class NoticeModel {
        private String title;
        private String date;
        private String content;

        public NoticeModel(String title, String date, String content) {
            this.title = title;
            this.date = date;
            this.content = content;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getContent() {
            return content;
        }
    }


    /**
     * Binds rows straight from the enclosing view's mNotices and lets only one row be expanded at
     * a time.
     */
    private class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {
        private static final int UNSELECTED = -1;
        /**
         * Adapter position of the expanded row, or UNSELECTED when every row is collapsed.
         */
        private int selectedItem = UNSELECTED;
        private Context context;
        private RecyclerView recyclerView;

        public NoticeAdapter(Context context, RecyclerView recyclerView) {
            this.context = context;
            this.recyclerView = recyclerView;
        }

        @Override
        public NoticeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.notice_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NoticeAdapter.ViewHolder viewHolder, int position) {
            viewHolder.bind();
        }

        @Override
        public int getItemCount() {
            int count = mNotices.size();
            // Besides returning the count, this shows the no-data overlay when the list is empty
            // and hides it otherwise, so the overlay follows every data refresh.
            mLayNoData.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
            return count;
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ExpandableLayout.OnExpansionUpdateListener {
            private ExpandableLayout expandableLayout;
            private LinearLayout expandButton;
            private ImageView arrowImage;
            private TextView expandTitle;
            private TextView noticeTitle;
            private TextView noticeDate;
            private TextView noticeContent;

            public ViewHolder(View itemView) {
                super(itemView);

                expandableLayout = itemView.findViewById(R.id.expandable_layout);
                expandableLayout.setInterpolator(new OvershootInterpolator());
                expandableLayout.setOnExpansionUpdateListener(this);

                expandButton = itemView.findViewById(R.id.lay_expand);
                expandButton.setOnClickListener(this);

                arrowImage = itemView.findViewById(R.id.img_arrow);

                expandTitle = itemView.findViewById(R.id.expand_title);
                noticeTitle = itemView.findViewById(R.id.notice_title);
                noticeDate = itemView.findViewById(R.id.notice_date);
                noticeContent = itemView.findViewById(R.id.notice_content);
            }

            public void bind() {
                int position = getAdapterPosition();
                // A recycled holder may have been expanded for another row, so the expanded and
                // selected state are reset from selectedItem on every bind.
                boolean selected = position == selectedItem;

                NoticeModel notice = mNotices.get(position);

                expandButton.setSelected(selected);
                expandTitle.setText(notice.getTitle());
                expandableLayout.setExpanded(selected);
                noticeTitle.setText(notice.getTitle());
                noticeDate.setText(notice.getDate());
                noticeContent.setText(notice.getContent());
            }

            @Override
            public void onClick(View view) {
                // Collapses the open row first; findViewHolderForAdapterPosition returns null when
                // that row is off screen or nothing is open. Example: row 2 open, tap row 5, then
                // row 2 collapses, row 5 expands and selectedItem becomes 5; tapping row 5 again
                // collapses it and resets selectedItem to UNSELECTED.
                NoticeAdapter.ViewHolder holder = (NoticeAdapter.ViewHolder)
                        recyclerView.findViewHolderForAdapterPosition(selectedItem);

                if (holder != null) {
                    holder.expandButton.setSelected(false);
                    holder.expandableLayout.collapse();
                }

                int position = getAdapterPosition();

                // Tapping the open row needs no further collapse here, because the lookup above
                // already collapsed this same holder.
                if (position == selectedItem) {
                    selectedItem = UNSELECTED;

                } else {
                    expandButton.setSelected(true);
                    expandableLayout.expand();

                    selectedItem = position;
                }
            }

            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                // the arrow flips as soon as expanding (2) or collapsing (1) starts
                if (state == 2) {
                    arrowImage.setImageResource(R.drawable.arw_top);
                } else if (state == 1) {
                    arrowImage.setImageResource(R.drawable.arw_bottom);
                }
            }
        }
    }
}
