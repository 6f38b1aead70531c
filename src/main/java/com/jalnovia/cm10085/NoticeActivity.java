/*
 * Shows the list of notices fetched by Sdk.loadNotices. The page appears empty at first. The empty
 * hint, adapter and row clicks are set up in the callback that loadNotices posts to the main
 * thread once the fetch ends. Tapping a row, or starting with an activityID extra that matches a
 * loaded notice, opens that notice's detail. showDetail marks the notice read and replaces the
 * list with a detail view.
 */
package com.jalnovia.cm10085;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.realname.NoticeDetailView;
import app.ui.realname.NoticeItemView;
import app.ui.realname.NoticeListPage;

import org.json.JSONObject;

import java.util.List;

/**
 * The notice list; a row, or the activityID extra, opens that notice.
 */
public class NoticeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final NoticeListPage page = new NoticeListPage(this);
        setContentView(page);
        Sdk.loadNotices(new Runnable() {
            @Override
            public void run() {
                // The list is captured when the callback runs. Sdk.notices is replaced on every
                // load, so this adapter keeps the list it was given.
                final List<JSONObject> notices = Sdk.notices;
                // The empty hint shows whenever the fetch produced no items. A failed fetch also
                // gives an empty list.
                page.findViewById(NoticeListPage.emptyLayoutId).setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
                ListView list = (ListView) page.findViewById(NoticeListPage.listId);
                list.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return notices.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return notices.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Items have no ids of their own, so each position doubles as its id.
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Recycled rows are reused. Only the title and summary texts are rewritten
                        // for the new position.
                        View row = convertView == null ? new NoticeItemView(NoticeActivity.this) : convertView;
                        ((TextView) row.findViewById(NoticeItemView.titleId)).setText(notices.get(position).optString("title"));
                        ((TextView) row.findViewById(NoticeItemView.subtitleId)).setText(notices.get(position).optString("summary"));
                        return row;
                    }
                });
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        showDetail(notices.get(position));
                    }
                });
                // Every notice whose activityID equals the extra calls showDetail. If several
                // match, the last one's detail stays on screen, because each setContentView
                // replaces the one before. With no extra, getStringExtra gives null, equals(null)
                // is false, and the list stays.
                for (JSONObject notice : notices) {
                    if (notice.optString("activityID").equals(getIntent().getStringExtra("activityID"))) {
                        showDetail(notice);
                    }
                }
            }
        });
    }

    /**
     * Marks the notice read and records it in Sdk as the clicked notice, then shows a newly built
     * detail view. setContentView swaps out the list rather than stacking a new screen.
     */
    final void showDetail(JSONObject notice) {
        Sdk.markNoticeRead(this, notice, true);
        NoticeDetailView detail = new NoticeDetailView(this);
        ((TextView) detail.findViewById(NoticeDetailView.titleId)).setText(notice.optString("title"));
        ((TextView) detail.findViewById(NoticeDetailView.dateId)).setText(notice.optString("date"));
        ((TextView) detail.findViewById(NoticeDetailView.contentId)).setText(notice.optString("content"));
        setContentView(detail);
    }
}
