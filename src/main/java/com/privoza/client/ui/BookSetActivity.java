/*
 * Lists the child catalogues of one parent catalogue and routes a tap to the next screen by the
 * child's catalogue type. The parent arrives as JSON in the intent, and its id is used to fetch
 * children from the word cache. That fetch returns a list right away and may later deliver a fresh
 * list through a callback. The adapter and the row holders both read the shared books field, and
 * an adapter observer switches between the list and an empty view whenever the data is reported as
 * changed.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.NamedItem;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class BookSetActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private BookSetAdapter adapter;
    private View emptyView;

    private NamedItem parentResource;
    private int bookId;
    private List<Catalogue> books;

    /**
     * Holder for one catalogue row; its click handler looks the row up again by adapter position,
     * so it acts on whatever list is current at tap time.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView coverView;
        TextView nameView;
        TextView descriptionView;

        public BookViewHolder(View itemView) {
            super(itemView);

            coverView = (ImageView)itemView.findViewById(R.id.book_cover);
            nameView = (TextView) itemView.findViewById(R.id.book_name);
            descriptionView = (TextView) itemView.findViewById(R.id.book_description);

            itemView.setOnClickListener(this);
        }

        public void bind(Catalogue book) {
            // Types 0, 1 and 2 are the ones the click handler opens; any other type gets a blank
            // row, which clears what a recycled holder last showed.
            switch (book.getCatalogueType()) {
                case 0:
                case 1:
                case 2: {
                    ListUtils.displayImage(coverView, book.getCoverUrl(), R.drawable.ic_default_book);
                    nameView.setText(book.getName());

                    String description = book.getDescription();
                    // A null description is shown as empty text so a recycled row never keeps the
                    // previous row's description.
                    if (description == null) description = "";
                    descriptionView.setText(description);
                    break;
                }
                default: {
                    ListUtils.displayImage(coverView, null, 0);
                    nameView.setText("");
                    descriptionView.setText("");
                }
            }
        }

        @Override
        public void onClick(View v) {
            int adapterPosition = getAdapterPosition();
            // RecyclerView reports -1 (NO_POSITION) while a row is being removed or is not yet
            // laid out; a click at that moment is ignored.
            if (adapterPosition == -1)
                return;

            Catalogue nextBook = books.get(adapterPosition);
            Intent nextIntent;

            // The stored role defaults to 1 when unset; it decides whether the last chosen child's
            // id is forwarded.
            int role = Preferences.getInt("choose_role", 1);

            // Type 0 opens another level of this same screen, forwarding the child id for every
            // role except 0.
            if (nextBook.getCatalogueType() == 0) {
                nextIntent = new Intent(activity, BookSetActivity.class);
                if(role != 0){
                    nextIntent.putExtra("studentId", Preferences.getInt("last_choosed_child",0));
                }
                nextIntent.putExtra("parentResource", nextBook.toJSONString());
                startActivity(nextIntent);
            } else if (nextBook.getCatalogueType() == 1) {
                // Type 1 opens the student book screen in both branches; only a non-zero role adds
                // the child id.
                if (role == 0) {
                    nextIntent = new Intent(BookSetActivity.this, StudentBookActivity.class);
                } else {
                    nextIntent = new Intent(BookSetActivity.this, StudentBookActivity.class);
                    nextIntent.putExtra("studentId", Preferences.getInt("last_choosed_child",0));
                }
                nextIntent.putExtra("parentResource", nextBook.toJSONString());
                startActivity(nextIntent);

            } else if (nextBook.getCatalogueType() == 2) {

                // Type 2 opens the picture-book set when its view type is 1 and unit contents
                // otherwise, forwarding the child id only when the role is exactly 1; any other
                // type does nothing on tap.
                if (nextBook.getViewType() == 1) {
                    nextIntent = new Intent(activity, PicturebookSetActivity.class);
                } else {
                    nextIntent = new Intent(activity, UnitContentsActivity.class);
                }

                if(role == 1){
                    nextIntent.putExtra("studentId", Preferences.getInt("last_choosed_child",0));
                }
                nextIntent.putExtra("parentResource", nextBook.toJSONString());
                startActivity(nextIntent);
            }
        }
    }

    private class BookSetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public BookSetAdapter() {
            inflater = getLayoutInflater();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.book_item, parent, false);
            return new BookViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Catalogue book = books.get(position);
            ((BookViewHolder)holder).bind(book);
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(books);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_set);

        // A non-zero student id in the intent switches the toolbar to the student background.
        if(getIntent().getIntExtra("studentId", 0) != 0){
            findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
        }
        //load parent book element, close when missing
        String resourceStr = getIntent().getStringExtra("parentResource");
        if (TextUtils.isEmpty(resourceStr)) {
            finish();
            return;
        }

        parentResource = new NamedItem(JSONObject.parseObject(resourceStr));
        bookId = parentResource.getId();
        setTitle(parentResource.getName());

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BookSetAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.empty_view);

        // Registered before the first notify below, so the list or empty view is chosen for the
        // initial data as well as for every later change.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        //load the catalogues under the parent book
        books = WordCache.getInstance().fetchCatalogueList(bookId, new ListListener<Catalogue>() {
            @Override
            public void onResults(ApiException error, List<Catalogue> list) {
                // A failed fetch is ignored and the list already returned stays on screen; a
                // success replaces it and redraws.
                if (error == null) {
                    books = list;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Shows the list returned synchronously by the fetch, which also runs the observer to pick
        // the list or the empty view.
        adapter.notifyDataSetChanged();
    }
}
