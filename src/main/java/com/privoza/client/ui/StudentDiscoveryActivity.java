/*
 * Lists catalogues for the student, followed by one fixed extra row for first-words content. A tap
 * on a catalogue opens BookSetActivity for type 0 and StudentBookActivity for type 1, passing the
 * catalogue JSON and the student id stored under "last_choosed_child". A tap on the extra row
 * opens FirstWordsCataloguesActivity. WordCache returns a list that is shown at once and replaced
 * when the listener delivers results without error.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.User;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class StudentDiscoveryActivity extends BaseActivity {

    private User profile;

    private class BookViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        ImageView cover;
        TextView name;
        TextView description;

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.book_cover);
            name = (TextView) itemView.findViewById(R.id.book_name);
            description = (TextView) itemView
                    .findViewById(R.id.book_description);
            itemView.setOnClickListener(this);
        }

        /**
         * A null catalogue marks the fixed extra row, which gets a bundled cover and fixed text.
         * Types other than 0 and 1 are blanked, so that a recycled view does not keep the previous
         * row's content.
         */
        public void bind(Catalogue set) {
            if (set == null) {
                cover.setImageResource(R.drawable.pic_first_200_words);
                name.setText("Kids' First 200 Words(preschool)");
                description.setText("最佳的孩子纯正英语思维启蒙方式");
            } else if (set.getCatalogueType() == 0 || set.getCatalogueType() == 1) {
                ListUtils.loadCover(cover, set.getString("coverUrl"), 0);
                name.setText(set.getString("name"));
                description.setText(set.getString("description"));
            } else {
                ListUtils.loadCover(cover, null, 0);
                name.setText("");
                description.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // A negative position means the holder is no longer bound to a row, so the click is
            // ignored.
            int position = getAdapterPosition();
            if (position >= 0) {
                // Positions at or past the end of books can only be the extra row.
                if(position >= ListUtils.size(books)) {
                    Intent intent = new Intent(
                            StudentDiscoveryActivity.this,
                            FirstWordsCataloguesActivity.class);
                    startActivity(intent);
                }
                else {
                    // With no stored child the student id falls back to 0.
                    int studentId = Preferences.getInt("last_choosed_child", 0);
                    Catalogue node = books.get(position);
                    // Catalogue types other than 0 and 1 open nothing.
                    if(node.getCatalogueType() == 0) {
                        Intent intent = new Intent(activity,
                                BookSetActivity.class);
                        intent.putExtra("parentResource", node.toJSONString());
                        intent.putExtra("studentId", studentId);
                        startActivity(intent);
                    }else if(node.getCatalogueType() == 1) {
                        Intent intent = new Intent(activity,
                                StudentBookActivity.class);
                        intent.putExtra("parentResource", node.toJSONString());
                        intent.putExtra("studentId", studentId);
                        startActivity(intent);
                    }
                }
            }
        }

    }

    private class DiscoveryAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater = activity.getLayoutInflater();

        public DiscoveryAdapter() {

        }

        @Override
        public int getItemCount() {
            // One more row than there are books, for the extra first-words row.
            return ListUtils.size(books) + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            View v = inflater.inflate(R.layout.book_set_item, parent, false);
            return new BookViewHolder(v);
        }

        /**
         * Positions past the end of books bind null, which bind turns into the extra row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                int position) {
            ((BookViewHolder) holder)
                    .bind(position >= ListUtils.size(books) ? null : books
                            .get(position));
        }

    }

    private RecyclerView bookList;
    private List<Catalogue> books;
    private DiscoveryAdapter discoveryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_discovery);
        setTitle("发现");

        bookList = (RecyclerView) findViewById(R.id.list);
        bookList.setLayoutManager(new LinearLayoutManager(activity));
        discoveryAdapter = new DiscoveryAdapter();
        bookList.setAdapter(discoveryAdapter);
        // The returned list is shown immediately, and the listener replaces it with fetched
        // results when there is no error.
        books = WordCache.getInstance().fetchCatalogueList(0, new ListListener<Catalogue>() {

            @Override
            public void onResults(ApiException error, List<Catalogue> results) {
                if (error == null) {
                    books = results;
                    discoveryAdapter.notifyDataSetChanged();
                }
            }
            
        });
        // Redraws the list with the returned books and the trailing extra row.
        discoveryAdapter.notifyDataSetChanged();
        profile = AccountManager.getInstance().getUserData();
    }

}
