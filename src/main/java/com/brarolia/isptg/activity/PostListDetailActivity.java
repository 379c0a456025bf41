/*
 * Shows one forum post, fetched by the "id" extra, with its title, author, formatted creation time
 * and HTML body in a WebView. onCreate sets up the views and WebView settings and then starts
 * NewsDetailDataTask. That task shows a progress dialog, loads the post through
 * QueryUtil.queryForumcontent and fills the views, or shows the empty-state text when no post
 * comes back.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.vo.Forumcontent;

public class PostListDetailActivity extends Activity implements View.OnClickListener {
    private TextView title_txt,title;
    private TextView area,time_txt,source_txt;
    private String source;
    private WebSettings webFunctionSettings;
    private WebView content;
    private NewsDetailDataTask newsDetailDataTask;
    private ImageView back;
    private View view;
    private TextView no_result,mMessage;
    private boolean isIndex;
    private ProgressBarDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_details);
        Intent intent = getIntent();
        // Both "id" and "name" extras must be present, because trim on a missing extra throws a
        // NullPointerException.
        String id = intent.getStringExtra("id").trim();
        String titleName = intent.getStringExtra("name").trim();
        isIndex = intent.getBooleanExtra("isIndex", false);
        title = (TextView) findViewById(R.id.title);
        title_txt = (TextView) findViewById(R.id.title_txt);
        source_txt = (TextView) findViewById(R.id.source);
        time_txt = (TextView) findViewById(R.id.time);
        area = (TextView) findViewById(R.id.area);
        back = (ImageView) findViewById(R.id.back);
        content = (WebView) findViewById(R.id.content);
        webFunctionSettings = content.getSettings();
        // The WebView gets no file access and no built-in zoom controls, and lays text out in a
        // single column instead of a wide viewport.
        webFunctionSettings.setAllowFileAccess(false);
        webFunctionSettings.setBuiltInZoomControls(false);
        webFunctionSettings.setUseWideViewPort(false);
        webFunctionSettings
                .setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        no_result = (TextView) findViewById(R.id.no_result);
        view = findViewById(R.id.line);
        back.setOnClickListener(this);
        title_txt.setText(titleName);
        
        progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,R.style.Theme_dialog);
        mMessage = (TextView)progressDialog.findViewById(R.id.message);
        newsDetailDataTask = new NewsDetailDataTask();
        newsDetailDataTask.execute(id);
    }

    @Override
    public void onClick(View v) {
        // Any click closes the screen, and only the back button has this listener.
        finish();
    }
    @Override
    public void onDestroy() {
        // Clears the WebView cache and destroys it before the activity is torn down.
        if (content != null) {
            content.clearCache(true);
            content.destroy();
        }
        super.onDestroy();
    }
    private class NewsDetailDataTask extends AsyncTask<String, String, Forumcontent>{

        @Override
        protected void onPreExecute() {
        	mMessage.setText(getString(R.string.xlistview_header_hint_loading));
        	progressDialog.setCancelable(false);
            // Dismissing the dialog cancels the fetch; the dismiss in onPostExecute comes after
            // the task finished, so its cancel has no effect.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                	newsDetailDataTask.cancel(true);
                }
            });
            if(!progressDialog.isShowing()){
            	progressDialog.show();
            }
        }

        @Override
        protected Forumcontent doInBackground(String... id) {
            return QueryUtil.queryForumcontent(id[0]);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            
        }

        @Override
        protected void onPostExecute(Forumcontent result) {
        	// The post is shown only while the dialog is still showing; otherwise the result is
        	// dropped.
        	if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }else{
                return;
            }
            if (result != null){
                view.setVisibility(View.VISIBLE);
                no_result.setVisibility(View.GONE);
                title.setText(result.getTitle());
                // The area and source views both show the post's username.
                area.setText(result.getUsername());
                source_txt.setText(result.getUsername());
                // The creation time must be a decimal number of the kind Long.parseLong accepts;
                // anything else throws NumberFormatException here.
                time_txt.setText(FunctionUtil.timeFormat3(Long.parseLong(result.getCreatime())));
                // The body is loaded as an HTML string with a null base URL, so it is rendered
                // without a page address.
                content.loadDataWithBaseURL(null, result.getContent(), "text/html", "utf-8", null);
            }else{
            	view.setVisibility(View.GONE);
                no_result.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {
            
        }
        
    }
}
