/*
 * Builds a plain list from the class names in a string array, titling each by a string resource
 * named after the class's simple name. A tap either runs Email4221's intent or starts the named
 * activity of this app.
 */
package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the pages of R.array.activity_000_classes by their titles and opens the
 * chosen one.
 */
public class LauncherActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // Example: "a.b.NewsPage" gives "NewsPage", looked up as NewsPage_activity_title; a
            // missing string makes getIdentifier return 0 and getString throw.
            String page = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(page + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Titles were built in array order, so the tapped position indexes classNames directly.
        if (classNames[position].equals(Email4221.class.getName())) {
            new Email4221().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, classNames[position]));
        }
    }
}
