/*
 * Checks small UI pieces: the column count ColumnGridLayoutManager picks from screen size,
 * DetachingRecyclerView dropping its adapter once removed from its parent, the decode format of
 * the Glide instance, and CustomCheckboxPreference letting its title wrap. Views are built in a
 * Robolectric activity or directly from the application context. Glide's static instance is reset
 * after each test so the next call to Glide.get builds it again.
 */
package com.caldedex.lagutimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

public class ControlsTest extends AppTest {
    @After
    public void resetGlide() {
        // Nulls Glide's static singleton through reflection; otherwise the instance from one test
        // would serve the next.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
    }

    /** Shows a DetachingRecyclerView 1500 px wide, with this manager, in an activity and lays it out. */
    private static DetachingRecyclerView show(RecyclerView.LayoutManager manager) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1500, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idles the main looper so the layout pass runs and the manager sees the width.
        idle();
        return recycler;
    }

    /**
     * At w960dp with mdpi qualifiers the grid is expected to have 3 columns, although 2 is passed
     * to the constructor.
     */
    @Test
    @Config(qualifiers = "w960dp-h600dp-mdpi")
    public void gridTakesColumnsNearestTargetWidthOnLargeScreen() {
        // This manager is set before layout, so it can only settle its span once the view is
        // measured.
        ColumnGridLayoutManager waiting = new ColumnGridLayoutManager(app, 2);
        DetachingRecyclerView recycler = show(waiting);
        assertEquals(3, waiting.getSpanCount());

        // A second manager set on a view that is already laid out must reach the same count with
        // no further idle.
        ColumnGridLayoutManager laidOut = new ColumnGridLayoutManager(app, 2);
        recycler.setLayoutManager(laidOut);
        assertEquals(3, laidOut.getSpanCount());
    }

    @Test
    public void gridKeepsMinimumColumnsOnSmallScreen() {
        // With the default qualifiers the count stays at the 2 passed to the constructor.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        show(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void recyclerDropsAdapterWhenDetached() {
        DetachingRecyclerView recycler = show(new LinearLayoutManager(app));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Lays out the three rows, so there are children to lose.
        idle();
        assertEquals(3, recycler.getChildCount());

        ((ViewGroup) recycler.getParent()).removeView(recycler);

        // Removing the view from its parent must clear both the adapter and its child views.
        assertNull(recycler.getAdapter());
        assertEquals(0, recycler.getChildCount());
    }

    @Test
    public void glideTakesConfigurationFromManifest() {
        Glide glide = Glide.get(app);

        // getDecodeFormat is called through reflection; ARGB_8888 is the expected configured
        // format.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Context context = app;
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Starts single-line, so the assertion shows that binding changes the line limit.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to wrap onto a second line");

        // The holder wraps the row, so the preference finds the title by android.R.id.title.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        // Integer.MAX_VALUE lines lets the title wrap without limit.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
