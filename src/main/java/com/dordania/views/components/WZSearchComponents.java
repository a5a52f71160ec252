/*
 * Search bar that turns a trimmed, non-empty query into a searchResult callback and a
 * MobclickAgent "search" event; the keyboard's search action or the Enter key starts it. A text
 * watcher shows or hides the clear icon and reports searchInputEmpty when the trimmed text becomes
 * blank. The back icon and the cancel button start hidden and pass their taps to searchOnClick.
 * One ISearchResult field serves all three callbacks, and setBackListener and
 * setSearchResultListener both set it, so the later call wins.
 */
package com.dordania.views.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;

import java.util.HashMap;

public class WZSearchComponents extends RelativeLayout {

    private LinearLayout mSearchPanel;
    private EditText mSearchInput;
    private Button mSearchCancelBtn;
    /**
     * deleteEidt is the clear icon; it stays INVISIBLE, keeping its space, while the trimmed input
     * is empty.
     */
    private ImageView mBack,deleteEidt;

    private ISearchResult searchResultListener;


    public WZSearchComponents(Context context) {
        this(context, null);
    }

    public WZSearchComponents(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WZSearchComponents(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        init(context);
    }

    public void setBackShow(boolean isBackShow) {
        if (isBackShow) {
            mBack.setVisibility(VISIBLE);
        } else {
            mBack.setVisibility(GONE);
        }
    }

    public void setCancelShow(boolean isCancelShow){
        if(isCancelShow){
            mSearchCancelBtn.setVisibility(VISIBLE);
        }else {
            mSearchCancelBtn.setVisibility(GONE);
        }
    }

    public void setSearchPanelBG(int color) {
        // The value is used as a background resource id, so a drawable or color resource is
        // expected rather than a raw color int.
        mSearchPanel.setVisibility(VISIBLE);
        mSearchPanel.setBackgroundResource(color);
    }

    public void setSearchInputMSG(String msg) {
        mSearchInput.setText(msg);
    }

    public void setBackListener(ISearchResult listener) {
        searchResultListener = listener;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.wz_item_search_components, this);

        mSearchPanel = (LinearLayout) findViewById(R.id.search_panel);
        mSearchInput = (EditText) findViewById(R.id.search_input);

        mBack = (ImageView) findViewById(R.id.search_back_iv);
        mBack.setVisibility(View.GONE);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no null check here, so a listener must be set before the back icon is
                // shown and tapped.
                searchResultListener.searchOnClick(view);
            }
        });

        deleteEidt= (ImageView) findViewById(R.id.search_delete_edit_content);
        deleteEidt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Clears only when there is text; setText("") then fires the watcher, which hides
              // this icon and reports searchInputEmpty.
              if(!mSearchInput.getText().toString().isEmpty()){
                    mSearchInput.setText("");
                }
            }
        });
        deleteEidt.setVisibility(INVISIBLE);


        mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; other actions get the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        mSearchInput.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both down and up, but search runs only on ACTION_DOWN, so
                // one press searches once.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    return true;
                }
                return false;
            }
        });

        mSearchCancelBtn = (Button) findViewById(R.id.search_back_btn);
        mSearchCancelBtn.setVisibility(GONE);
        mSearchCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with the back icon, the listener is called without a null check.
                searchResultListener.searchOnClick(view);
            }
        });
    }

    private void init(Context context) {

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes input of only spaces count as empty: "  " becomes "" and hides
                // the clear icon.
                String keyWord = mSearchInput.getText().toString().trim();
                if (TextUtils.isEmpty(keyWord)) {
                    deleteEidt.setVisibility(INVISIBLE);
                    // Example: typing "a" shows the clear icon; deleting back to "" hides it and
                    // calls searchInputEmpty if a listener is set.
                    if(searchResultListener!=null){
                        searchResultListener.searchInputEmpty();
                    }
                }else {
                    deleteEidt.setVisibility(VISIBLE);
                }

            }
        });
    }


    private void search() {
        String keyWord = mSearchInput.getText().toString().trim();
        if (TextUtils.isEmpty(keyWord)) {
            // A blank query shows a short toast and makes no callback; the keyboard is hidden
            // either way.
            Toast.makeText(getContext(), "请输入搜索的关键字", Toast.LENGTH_SHORT).show();
        } else {
            // The listener must be set here as well, since it is called without a null check.
            searchResultListener.searchResult(keyWord);

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("searchKeyword", keyWord);
            // Sends the event id "search" to Umeng analytics, with the keyword under the key
            // "searchKeyword".
            MobclickAgent.onEvent(getContext(), "search", map);

        }
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The input field's window token identifies the window whose soft keyboard is closed.
        inputMethodManager.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
    }


    public void setSearchResultListener(ISearchResult searchResultListener) {
        this.searchResultListener = searchResultListener;
    }

    public interface ISearchResult {
        /**
         * rowKey receives the trimmed keyword from search().
         */
        void searchResult(String rowKey);
        void searchOnClick(View view);
        void searchInputEmpty();
    }
}
