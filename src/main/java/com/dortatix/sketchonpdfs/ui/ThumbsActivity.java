/*
 * Shows a grid of thumbnails and returns the user's pick to the caller. In document mode the grid
 * follows ViewModel1's LiveData list, and the search box narrows it; a tap returns the chosen
 * filename as FILE2OPEN. In page mode the search box is hidden and the pages of the document given
 * by PDF_URI are shown; a tap returns the page number as PAGE2OPEN.
 */
package com.dortatix.sketchonpdfs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.db.Doc;
import com.dortatix.sketchonpdfs.db.ViewModel1;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of thumbnails: the document list (LIST_TYPE 1) or the pages of the open document
 * (LIST_TYPE 0). Back leaves the default result, RESULT_CANCELED.
 */
public class ThumbsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thumbs);
        TextView tvTitle = findViewById(R.id.tvThumbsTitle);
        EditText etSearch = findViewById(R.id.etSearch);
        RecyclerView rvThumbs = findViewById(R.id.rvThumbs);
        // Gives about one column per 180 dp of width and never fewer than two: 411 dp gives 2
        // columns and 800 dp gives 4.
        rvThumbs.setLayoutManager(new GridLayoutManager(this, Math.max(2, getResources().getConfiguration().screenWidthDp / 180)));
        Intent intent = getIntent();

        // A missing LIST_TYPE counts as 1, so the document list is the default.
        if (intent.getIntExtra("LIST_TYPE", 1) == 1) {
            tvTitle.setText(R.string.thumbs_title_docs);
            ThumbsAdapterFiles adapter = new ThumbsAdapterFiles(filename -> {
                setResult(RESULT_OK, new Intent().putExtra("FILE2OPEN", filename));
                finish();
            }, this);
            rvThumbs.setAdapter(adapter);
            ViewModel1 mModel = new ViewModelProvider(this).get(ViewModel1.class);
            // Tied to this activity's lifecycle; each emitted list replaces the adapter's whole
            // data set.
            mModel.getDocList().observe(this, docs -> {
                List<ThumbsAdapterFiles.DataItem> items = new ArrayList<>();
                for (Doc doc : docs) {
                    items.add(new ThumbsAdapterFiles.DataItem(doc));
                }
                adapter.setDataSet(items);
            });
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every edit; clearing the box passes an empty string.
                    mModel.filterDocs(s.toString());
                }
            });
        } else {
            etSearch.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.thumbs_title_pages, intent.getStringExtra("DOC_NAME"), intent.getIntExtra("COUNT_PAGES", 0)));
            // Also the position scrolled to below; defaults to the first page.
            int currentPage = intent.getIntExtra("PAGE2OPEN", 0);
            rvThumbs.setAdapter(new ThumbsAdapterPages(this, intent.getStringExtra("PDF_URI"), currentPage, pageNo -> {
                // Uses the same key the caller used to pass in the current page.
                setResult(RESULT_OK, new Intent().putExtra("PAGE2OPEN", pageNo));
                finish();
            }));
            rvThumbs.scrollToPosition(currentPage);
        }
    }
}
