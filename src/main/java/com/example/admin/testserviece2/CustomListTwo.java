/*
 * Builds two-sided message rows from six parallel string arrays. For each position it inflates a
 * fresh message row and fills its left and right name, date and text views from the matching array
 * entries. The item count comes from userNameLeft, so all the other arrays must be at least as
 * long, or getView throws ArrayIndexOutOfBoundsException.
 */
package com.example.admin.testserviece2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class CustomListTwo extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] userNameLeft;
    private final String[] userNameRight;
    private final String[] dateLeft;
    private final String[] dateRight;
    private final String[] textLeft;
    private final String[] textRight;
    private int defaultColor;

    public CustomListTwo(Activity context, String[] userNameLeft, String[] userNameRight, String[] dateLeft,
                         String[] dateRight, String[] textLeft, String[] textRight, int defaultColor) {
        super(context, R.layout.activity_dialog_list, userNameLeft);
        this.context = context;
        this.userNameLeft = userNameLeft;
        this.userNameRight = userNameRight;
        this.dateLeft = dateLeft;
        this.dateRight = dateRight;
        this.textLeft = textLeft;
        this.textRight = textRight;
        this.defaultColor = defaultColor;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Rows use the message layout rather than the resource passed to super, and the recycled
        // view argument is ignored, so every call inflates a new row.
        View rowView= inflater.inflate(R.layout.activity_message_get_list, null, true);

        TextView tvUserNameLeft = (TextView) rowView.findViewById(R.id.tvUserNameLeft);
        TextView tvUserNameRight = (TextView) rowView.findViewById(R.id.tvUserNameRight);
        tvUserNameLeft.setText(userNameLeft[position]);
        tvUserNameRight.setText(userNameRight[position]);

        TextView tvDateLeft = (TextView) rowView.findViewById(R.id.tvDateLeft);
        TextView tvDateRight = (TextView) rowView.findViewById(R.id.tvDateRight);
        tvDateLeft.setText(dateLeft[position]);
        tvDateRight.setText(dateRight[position]);

        TextView tvTextLeft = (TextView) rowView.findViewById(R.id.tvTextLeft);
        TextView tvTextRight = (TextView) rowView.findViewById(R.id.tvTextRight);
        // Only the left text is highlighted green for the priority-increase phrase, and a null
        // left text gets defaultColor. The right text keeps the color set in the layout.
        if (textLeft[position] != null && textLeft[position].contains("Вам увеличен приоритет на ")) {
            tvTextLeft.setTextColor(0xff00ff00);
        } else {
            tvTextLeft.setTextColor(defaultColor);
        }

        tvTextLeft.setText(textLeft[position]);
        tvTextRight.setText(textRight[position]);

        return rowView;
    }
}
