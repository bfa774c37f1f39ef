/*
 * Lists each distinct paper type in papers under an all-abstracts button, showing each type with
 * its first letter capitalized. A tap on a type opens AbstractsList with the stored type as its
 * type extra. allAbstractsClicked opens AbstractsList with no extra. typeRows holds the rows in
 * list order, so the tapped position indexes it directly.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.npe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedDualPaneActivity implements
        AdapterView.OnItemClickListener {

    private static final String CAPTION_CONTEXT = "Abstracts";

    /**
     * One map per type: _id, type as stored, and paperType as shown.
     */
    List<HashMap<String, String>> typeRows = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Abstract Types");
        TextView tv;
        Log.d("debug", "Abstract types");
        setContentView(R.layout.abstract_categories);
        this.actionBar.setTitle(SyncEngine.localizeString(this, "Abstracts", "Abstracts", CAPTION_CONTEXT));

        tv = (TextView) findViewById(R.id.allAbstractsButton);
        tv.setText(SyncEngine.localizeString(this, "All Abstracts",
                "All Abstracts", CAPTION_CONTEXT));
        ListUtils.enforceTextSizeLimits(this, tv);

        tv = (TextView) findViewById(R.id.list_header_title);
        tv.setText(SyncEngine.localizeString(this, "Browse by Type",
                "Browse by Type", CAPTION_CONTEXT));
        tv.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
        ListUtils.enforceTextSizeLimits(this, tv);

        ListView listView = getListView();
        listView.setOnItemClickListener(this);

        // Loop through DB results and add each paper type, with its first
        // letter capitalized, to the list
        Cursor listItems = FMDatabase
                .getDatabase(this)
                .rawQuery(
                        "SELECT rowid as _id, paperType FROM papers "
                                + "WHERE paperType IS NOT NULL "
                                + "GROUP BY paperType ORDER BY paperType COLLATE NOCASE",
                        null);

        // GROUP BY gives one row per distinct type, sorted without regard to case, and _id is the
        // rowid of one paper of that type. For example, "poster" is shown as "Poster". The type
        // must be non-empty, because substring(0, 1) of an empty string throws.
        while (listItems.moveToNext()) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("_id", listItems.getString(0));
            map.put("type", listItems.getString(1));
            map.put("paperType", listItems.getString(1)
                    .substring(0, 1).toUpperCase()
                    .concat(listItems.getString(1)
                            .substring(1, listItems.getString(1).length())));
            typeRows.add(map);
        }

        // Only the displayed paperType text is bound, to the row title.
        FormattedListSimpleAdapter adapter = new FormattedListSimpleAdapter(this,
                typeRows, R.layout.generic_list_row,
                new String[] { "paperType" },
                new int[] { R.id.list_complex_title });

        setListAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos,
            long id) {
        // the stored type, not the capitalised text shown: AbstractsList filters by it
        String type = typeRows.get(pos).get("type");
        Intent i = new Intent(AbstractTypes.this, AbstractsList.class);
        i.putExtra("type", type);
        startActivity(i);
    }
    
    /**
     * Starts AbstractsList with no type extra.
     */
    public void allAbstractsClicked(View v) {
        Intent i = new Intent(AbstractTypes.this, AbstractsList.class);
        startActivity(i);
    }

}
