/*
 * Offers three entries, each opening its own activity: all abstracts, browse by category and
 * browse by type. The adapter keeps the localized labels in a fixed array of three. Each label's
 * index is both its row position and its case in the click listener, so the array, getCount and
 * the switch must change together. A new adapter is set in each onResume, so the labels are
 * localized again every time the screen comes back.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

public class AbstractsLauncher extends TimedDualPaneActivity {

    private static final String CAPTION_CONTEXT = "Abstracts";

    private class AbstractsLauncherAdapter extends BaseAdapter {

        /**
         * Index order sets the row order and must match the cases in the onResume listener.
         */
        String[] items = new String[3];

        Context ctx;

        public AbstractsLauncherAdapter(Context ctx) {
            this.ctx = ctx;
            items[0] = SyncEngine.localizeString(ctx, "All %%Abstracts%%",
                    "All %%Abstracts%%", CAPTION_CONTEXT);
            items[1] = SyncEngine.localizeString(ctx,
                    "Browse by %%Category%%", "Browse by %%Category%%",
                    CAPTION_CONTEXT);
            items[2] = SyncEngine.localizeString(ctx, "Browse by %%Type%%",
                    "Browse by %%Type%%", CAPTION_CONTEXT);
        }

        @Override
        public int getCount() {
            // Fixed at three to match items; a larger count would index past the array.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its title text is replaced.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(ctx).inflate(R.layout.generic_list_row,
                        null);
            }
            TextView tv = (TextView) view.findViewById(R.id.list_complex_title);
            tv.setText(items[position]);
            ListUtils.enforceTextSizeLimits(ctx, tv);
            return view;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);
        // The shared layout's search box is hidden, since this list is fixed.
        findViewById(R.id.searchText).setVisibility(View.GONE);
        this.actionBar.setTitle(SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built here rather than in onCreate, so the labels are localized afresh on each resume.
        setListAdapter(new AbstractsLauncherAdapter(this));

        ListView l = getListView();
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView,
                    int position, long id) {
                // Positions follow items: 0 opens all abstracts, 1 categories, 2 types. Any other
                // position does nothing.
                switch (position) {
                case 0:
                    // Load AbstractsList
                    Intent intent = new Intent(AbstractsLauncher.this,
                            AbstractsList.class);
                    startActivity(intent);
                    break;
                case 1:
                    // Load AbstractCategories
                    Intent categoriesIntent = new Intent(AbstractsLauncher.this,
                            AbstractCategories.class);
                    startActivity(categoriesIntent);
                    break;
                case 2:
                    // Load AbstractTypes
                    Intent typesIntent = new Intent(AbstractsLauncher.this,
                            AbstractTypes.class);
                    startActivity(typesIntent);
                    break;
                default:
                }
            }
        });
    }

}
