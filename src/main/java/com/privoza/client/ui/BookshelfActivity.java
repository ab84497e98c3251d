/*
 * Shows a student's picture books in a grid, puts the book count in the title, and opens the story
 * game for a tapped book. Books come from the word cache: the fetch returns a list right away and
 * may later deliver a fresh one through a callback. After each story returns, the list is replaced
 * by the cached copy. The books field is shared by the adapter and these loaders, and refreshTitle
 * both retitles and redraws the grid after every replacement.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.privoza.client.R;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.ParagraphItem;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class BookshelfActivity extends BaseActivity {
    private GridView gridView;
    private BookshelfAdapter adapter;
    private List<ParagraphItem> books;
    private int studentId;

    private class BookshelfAdapter extends BaseAdapter {
        public ParagraphItem getBook(int position) {
            return books.get(position);
        }
        @Override
        public int getCount(){
            return ListUtils.size(books);
        }
        @Override
        public Object getItem(int position){
            return getBook(position);
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View view = convertView ;

            if (view == null)
               view = getLayoutInflater().inflate(R.layout.bookshelf_item, parent, false);

            final ParagraphItem book = getBook(position);

            //绑定view数据
            //view cover
            ImageView iconView = (ImageView)view.findViewById(R.id.picturebook_cover);
            ListUtils.loadImageWithDefault(iconView, book.getCoverImageUrl(), R.drawable.ic_default_book);

            //view new mark, kept invisible to hold its space
            ImageView labelView = (ImageView)view.findViewById(R.id.picturebook_new);
            labelView.setVisibility(book.isNew() ? View.VISIBLE : View.INVISIBLE);

            //set listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WebGameActivity.class);
                    intent.putExtra("practiceType", "pp_read_story");
                    intent.putExtra("picturebook", book.toJSONString());
                    intent.putExtra("studentId", studentId);
                    // Request code 0 makes onActivityResult reload the list from the cache when
                    // the story ends.
                    startActivityForResult(intent, 0);
                }
            });

            return view;
        }

    }

    private void loadBooks(int studentId) {
        // The returned list is shown at once; a successful callback replaces it, while an error
        // leaves it in place.
        books = WordCache.getInstance().fetchPictureBooks(studentId, new ListListener<ParagraphItem>() {

            @Override
            public void onResults(ApiException exception, List<ParagraphItem> list) {
                if (exception == null) {
                    books = list;
                    refreshTitle();
                }
            }
        });

        refreshTitle();
    }

    private void refreshTitle() {
        int size = ListUtils.size(books);
        // The count fills the title string, e.g. 5 books puts 5 into my_bookshelf, and the adapter
        // must already exist because this method also redraws the grid.
        setTitle(getString(R.string.my_bookshelf, size));

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            //update book list from the cache after returning from the story
            List<ParagraphItem> cachedPictureBooks = WordCache.getInstance().getCachedPictureBooks(studentId);
            // The cached list replaces the current one outright, so new marks and book order
            // follow the cache.
            books = cachedPictureBooks;
            refreshTitle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        studentId = getIntent().getIntExtra("studentId", 0);
        // A bookshelf needs a student, so without an id the screen closes before any layout is
        // set.
        if (studentId == 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_bookshelf);
        setTitle("");

        gridView = (GridView) findViewById(R.id.picturebook_grid);
        // Created before loadBooks runs, since loadBooks calls refreshTitle, which notifies this
        // adapter.
        adapter = new BookshelfAdapter();
        gridView.setAdapter(adapter);

        //load picture books
        loadBooks(studentId);
    }

}
