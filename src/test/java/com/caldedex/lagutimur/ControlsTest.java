package com.caldedex.lagutimur;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class ControlsTest extends AppTest {
    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = app;
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to wrap onto a second line");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
