/*
 * Builds list rows from two parallel string arrays. For each position it inflates a fresh row,
 * puts bodyName and userName into the row's two text views, and colors the body green when it
 * contains the priority-increase phrase, otherwise defaultColor. The item count comes from
 * bodyName, so userName must be at least as long.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomList extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] bodyName;
    private final String[] userName;
    private int defaultColor;

    public CustomList(Activity context, String[] bodyName, String[] userName, int defaultColor) {
        super(context, R.layout.activity_dialog_list, bodyName);
        this.context = context;
        this.bodyName = bodyName;
        this.userName = userName;
        this.defaultColor = defaultColor;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The recycled view argument is ignored, so every call inflates a new row.
        View rowView= inflater.inflate(R.layout.activity_dialog_list, null, true);
        TextView tvBody = (TextView) rowView.findViewById(R.id.taxi_body_msg);
        TextView tvUser = (TextView) rowView.findViewById(R.id.taxi_name_user);

        // A null body is allowed and simply gets defaultColor.
        if (bodyName[position] != null && bodyName[position].contains("Вам увеличен приоритет на ")) {
            tvBody.setTextColor(0xff00ff00);
        } else {
            tvBody.setTextColor(defaultColor);
        }
        tvBody.setText(bodyName[position]);
        tvUser.setText(userName[position]);

        return rowView;
    }
}
