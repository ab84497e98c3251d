/*
 * Lists book catalogues in a vertical RecyclerView and opens a different screen depending on a
 * catalogue's type. books starts as whatever WordCache.fetchCatalogueList returns and is replaced
 * when its listener delivers results without an error; each change is followed by
 * notifyDataSetChanged, since the adapter reads books directly. A tap on type 0 opens
 * BookSetActivity, type 1 opens StudentBookActivity, and any other type does nothing.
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
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class SchoolBookActivity extends BaseActivity {
    private List<Catalogue> books;
    private RecyclerView bookList;
    private BookListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        setTitle("发现");
        bookList = (RecyclerView)findViewById(R.id.list);
        bookList.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BookListAdapter();
        bookList.setAdapter(adapter);
        // The returned list is shown at once; the listener may later swap in another list, and on
        // error it leaves the current one in place.
        books = WordCache.getInstance().fetchCatalogueList(0, new ListListener<Catalogue>() {
            @Override
            public void onResults(ApiException err, List<Catalogue> data) {
                if (err != null) return;
                SchoolBookActivity.this.books = data;
                adapter.notifyDataSetChanged();
            }
        });
        // Redraws with the list returned synchronously above.
        adapter.notifyDataSetChanged();
    }

    private class BookListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater = activity.getLayoutInflater();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View book = inflater.inflate(R.layout.book_set_item, parent, false);
            return new BookViewHolder(book);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position indexes straight into books, whose size getItemCount reports.
            Catalogue book = books.get(position);
            BookViewHolder vh = (BookViewHolder)holder;
            vh.bind(book);
        }

        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(books);
        }
    }

    private class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView cover;
        TextView nameText;
        TextView descText;

        public BookViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView)itemView.findViewById(R.id.book_cover);
            nameText = (TextView)itemView.findViewById(R.id.book_name);
            descText = (TextView)itemView.findViewById(R.id.book_description);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it names the row currently bound to this
            // holder.
            Catalogue catalogue = books.get(getPosition());
            if(catalogue.getCatalogueType() == 0) {
                Intent intent = new Intent(activity, BookSetActivity.class);
                intent.putExtra("parentResource", catalogue.toJSONString());
                startActivity(intent);
            }else if(catalogue.getCatalogueType() == 1)
            {
                // The role preference defaults to 1; only a stored 0 opens the book without a
                // student id, otherwise the last chosen child id (default 0) is sent as studentId.
                if(Preferences.getInt("choose_role",1) ==  0) {
                    Intent intent = new Intent(activity, StudentBookActivity.class);
                    intent.putExtra("parentResource", books.get(getPosition()).toJSONString());
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(activity, StudentBookActivity.class);
                    int studentId = Preferences.getInt("last_choosed_child",0);
                    intent.putExtra("parentResource", books.get(getPosition()).toJSONString());
                    intent.putExtra("studentId",studentId);
                    startActivity(intent);
                }
            }
        }

        public void bind(Catalogue model) {
            // Only types 0 and 1 show cover, name and description; any other type blanks the row
            // so a recycled holder keeps no earlier book's data.
            if(model.getCatalogueType() == 0 || model.getCatalogueType() == 1) {
                ListUtils.displayImage(cover,model.getString("coverUrl"),0);
                nameText.setText(model.getString("name"));
                descText.setText(model.getString("description"));
            }else{
                ListUtils.displayImage(cover,null,0);
                nameText.setText("");
                descText.setText("");
            }
        }
    }
}
