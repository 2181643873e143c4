/*
 * Lists membership features grouped by the lowest tier that includes them, and opens a bottom
 * sheet with a feature's details when one is tapped. onCreate sets up the toolbar, logs analytics
 * for the level passed in the intent, then reads the feature and membership lists cached as static
 * fields on SignUpActivityIAP. buildSections sorts each feature into one of three buckets,
 * flattens them into a single list of SectionHeader and MembershipItem objects, and gives that
 * list to SectionedAdapter. Each item carries its section size and index so the adapter can choose
 * rounded backgrounds and dividers. If either cached list is null, no adapter is set and the
 * list's empty view stays visible.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.toolbar.CalvaRixToolbarHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MembershipMatrixActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{

    private ListView mMembershipListView;
    /**
     * Holds SectionHeader and MembershipItem objects in display order; the adapter keeps this same
     * list reference and tells the two apart with instanceof.
     */
    private ArrayList<Object> flatItems;

    /**
     * Intent extra holding the membership level code as a string; onCreate compares it against the
     * four codes it logs events for.
     */
    public static final String LEVEL = "membership_level";
    /**
     * Intent extra giving a zero-based index among the section headers actually shown; a missing
     * value or a value of zero or less leaves the list at the top.
     */
    public static final String SCROLL_TO_SECTION = "scroll_to_section";

    /**
     * These must stay 0 and 1, because getViewTypeCount returns 2 and ListView expects view types
     * in the range zero up to that count.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private ArrayList<Features> features;
    private ArrayList<Membership> membership;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.membershipmatrix);

        if ( getSupportActionBar() != null )
            getSupportActionBar().hide();

        // Black status bar
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);

        // Setup toolbar with CalvaRix style (back button, centered title)
        View toolbarContainer = this.findViewById(R.id.toolbar_container);
        ViewCompat.setOnApplyWindowInsetsListener(toolbarContainer, (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.topMargin = statusBarHeight;
            v.setLayoutParams(params);
            return insets;
        });

        CalvaRixToolbarHelper toolbarHelper = new CalvaRixToolbarHelper(this, toolbarContainer);

        // Customize hamburger button for back navigation
        ImageButton hamburgerView = toolbarContainer.findViewById(R.id.toolbar_hamburger);
        hamburgerView.setImageResource(R.drawable.chevron_left);
        hamburgerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        hamburgerView.setPadding(4, 4, 4, 4);
        toolbarHelper.setHamburgerClickListener(v -> finish());

        // Hide logo card for this activity
        View logoCard = toolbarContainer.findViewById(R.id.toolbar_logo_card);
        if (logoCard != null) {
            logoCard.setVisibility(View.GONE);
        }

        // Set toolbar title
        TextView headerTextView = new TextView(this);
        headerTextView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerTextView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headerTextView.setGravity(Gravity.CENTER);
        headerTextView.setText(R.string.MembershipFeatures);
        toolbarHelper.setCenterView(headerTextView);

        this.mMembershipListView = (ListView) this.findViewById(R.id.membershipList);
        this.mMembershipListView.setOnItemClickListener(this);
        View l = this.findViewById(R.id.loadingText);
        // The empty view, the loading text, is shown while the list has no adapter or an empty
        // one, which is what remains if the cached data is null.
        this.mMembershipListView.setEmptyView(l);

        this.mMembershipListView.setBackgroundColor(android.graphics.Color.BLACK);

        Intent i = getIntent();
        // This extra must be present, because equals is called on it directly below.
        String userMembership = i.getStringExtra(LEVEL);

        AnalyticsHelper.getInstance().logScreenView("Features", this);
        // Only these four codes log a tier event; any other code logs just the screen view above.
        if ( userMembership.equals("2") )
            AnalyticsHelper.getInstance().logScreenEvent("Features_Free", "Features_Free", null, null, this);
        else if ( userMembership.equals("46") )
            AnalyticsHelper.getInstance().logScreenEvent("Features_Plus", "Features_Plus", null, null, this);
        else if ( userMembership.equals("49") )
            AnalyticsHelper.getInstance().logScreenEvent("Features_Pro", "Features_Pro", null, null, this);
        else if ( userMembership.equals("56") )
            AnalyticsHelper.getInstance().logScreenEvent("Features_Gold", "Features_Gold", null, null, this);

        // Use static cached data from SignUpActivityIAP
        features = SignUpActivityIAP.featureItems;
        // The static lists are read in place, so this screen shows whatever SignUpActivityIAP last
        // cached.
        membership = SignUpActivityIAP.membershipItems;

        if ( features != null && membership != null )
        {
            buildSections(userMembership);
        }
    }

    /**
     * Build mutually exclusive sections based on membership level.
     * Each feature appears in exactly one section - no duplicates.
     *
     * Section 1: Features included in Plus
     * Section 2: Features included in Pro but not in Plus
     * Section 3: Features in neither Plus nor Pro
     */
    private void buildSections(String userMembership)
    {
        // Create mutable lists for each section - each feature goes in exactly one bucket
        ArrayList<Features> plusFeatures = new ArrayList<Features>();
        // One bucket per section; since the loop below adds each feature to exactly one bucket, a
        // feature never appears twice.
        ArrayList<Features> proFeatures = new ArrayList<Features>();
        ArrayList<Features> goldFeatures = new ArrayList<Features>();

        // Find the membership objects to get their feature IDs
        Membership plusMembership = null;
        Membership proMembership = null;

        // Finds the membership objects for codes 46 and 49, used as Plus and Pro; if either is
        // absent it stays null and counts as including no features.
        for ( Membership m : membership )
        {
            if ( m.getId().equals("46") )
                plusMembership = m;
            else if ( m.getId().equals("49") )
                proMembership = m;
        }

        // For each feature, determine which section it belongs in based on the LOWEST tier that has it
        Iterator<Features> featuresIterator = features.iterator();
        while ( featuresIterator.hasNext() )
        {
            Features feature = featuresIterator.next();
            // The feature id is a string here and is converted to a number inside containsFeature.
            String id = feature.getId();

            // Example: a feature in both Plus and Pro goes to the Plus bucket, one only in Pro
            // goes to the Pro bucket, and one in neither goes to the Gold bucket. A feature whose
            // id is not numeric is never matched, so it also ends up in Gold.
            boolean inPlus = (plusMembership != null && containsFeature(plusMembership, id));
            boolean inPro = (proMembership != null && containsFeature(proMembership, id));
            // All features are considered part of Gold (the top tier)

            // Place in the lowest section where this feature is available
            if ( inPlus )
            {
                plusFeatures.add(feature);
            }
            else if ( inPro )
            {
                proFeatures.add(feature);
            }
            else
            {
                // Not in Plus or Pro means it's Gold-only
                goldFeatures.add(feature);
            }
        }

        // Build flat list for adapter: section headers and items
        flatItems = new ArrayList<Object>();

        // Section titles describe which memberships include this section's features
        String[] sectionTitles = { "Plus, Pro and Gold Memberships", "Pro and Gold Memberships", "Gold Memberships" };
        // Lists and titles are paired by index s, so both arrays must keep the same order.
        ArrayList[] sectionLists = { plusFeatures, proFeatures, goldFeatures };

        for ( int s = 0; s < 3; s++ )
        {
            ArrayList sectionList = sectionLists[s];
            // Empty buckets get no header, so header numbering counts only the sections shown,
            // which the scroll logic below depends on.
            if ( sectionList.isEmpty() )
            {
                continue;
            }

            // Add section header
            flatItems.add(new SectionHeader(sectionTitles[s]));

            // Add items with section info
            Iterator it = sectionList.iterator();
            while ( it.hasNext() )
            {
                Features f = (Features) it.next();
                MembershipItem item = new MembershipItem();
                item.setName(f.getName());
                String description = f.getDescription();

                // A null membership string becomes empty, leaving an empty bold tag after the
                // description.
                String membershipString = f.getMembershipString() != null ? f.getMembershipString() : "";

                // The appended markup is rendered by Html.fromHtml in the bottom sheet, giving a
                // blank line and then the membership text in bold.
                item.setDescription(description + "<br/><br/><b>" + membershipString + "</b>");
                item.setSectionSize(sectionList.size());
                // indexOf returns the first element equal to f; the adapter uses this index with
                // the section size to pick the row shape.
                item.setPositionInSection(sectionList.indexOf(f));
                flatItems.add(item);
            }
        }

        // Create sectioned adapter
        SectionedAdapter adapter = new SectionedAdapter(this, flatItems);
        this.mMembershipListView.setAdapter(adapter);

        // Scroll to specific section if requested (falls back to the top if not found)
        int scrollToSection = getIntent().getIntExtra(SCROLL_TO_SECTION, -1);
        if ( scrollToSection > 0 )
        {
            int scrollPosition = 0;
            int headerIndex = 0;
            for ( int i = 0; i < flatItems.size(); i++ )
            {
                if ( flatItems.get(i) instanceof SectionHeader )
                {
                    if ( headerIndex == scrollToSection )
                    {
                        scrollPosition = i;
                        break;
                    }
                    headerIndex++;
                }
            }
            final int scrollY = scrollPosition;
            // Posting defers setSelection until the list has processed the newly set adapter, so
            // the jump is applied rather than lost.
            this.mMembershipListView.post(new Runnable() {
                public void run() {
                    mMembershipListView.setSelection(scrollY);
                }
            });
        }
    }

    /**
     * Check if a membership includes a feature based on feature ID
     */
    private boolean containsFeature(Membership membership, String featureId)
    {
        try
        {
            // Parsing turns the id into an int so that contains checks it, autoboxed, against the
            // membership's numeric feature ids; non-numeric ids fall through to false.
            int id = Integer.parseInt(featureId);
            return membership.getFeatureIds().contains(id);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Header rows are disabled by the adapter and so do not deliver clicks, but the instanceof
        // check still ensures only feature rows open the sheet.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MembershipItem)
        {
            MembershipItem mi = (MembershipItem) item;
            showFeatureDetailBottomSheet(mi.getName(), mi.getDescription());
        }
    }

    private void showFeatureDetailBottomSheet(String title, String description)
    {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(this);

        // Create a simple layout with title and description
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(android.graphics.Color.BLACK);
        // Converts dp to pixels; for example, at density 2.0 the sides and bottom get 40 px and
        // the top gets 48 px.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        int topPadding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, topPadding, padding, padding);

        // Title
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(ContextCompat.getColor(this, R.color.brand_accent_color));
        layout.addView(titleView);

        // Description
        TextView descriptionView = new TextView(this);
        // The description already has the membership line appended as HTML by buildSections, so it
        // is parsed here rather than set as plain text.
        descriptionView.setText(Html.fromHtml(description));
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        descriptionView.setTextColor(android.graphics.Color.WHITE);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        descParams.topMargin = (int) (16 * getResources().getDisplayMetrics().density);
        descriptionView.setLayoutParams(descParams);
        layout.addView(descriptionView);

        bottomSheet.setContentView(layout);

        // Make the bottom sheet background black
        View parent = (View) layout.getParent();
        parent.setBackgroundColor(android.graphics.Color.BLACK);

        bottomSheet.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item finishes the activity, the same as the chevron button; any other item goes
        // to the default handling.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Custom adapter that displays section headers and items
     */
    private class SectionedAdapter extends BaseAdapter
    {
        private final Context context;
        /**
         * This is the activity's flatItems list itself, so positions here match the positions
         * passed to onItemClick.
         */
        private final ArrayList<Object> items;

        SectionedAdapter(Context ctx,  ArrayList<Object> items)
        {
            this.context = ctx;
            this.items = items;
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int i) { return items.get(i); }

        /**
         * The position doubles as the row id, since the items have no ids of their own.
         */
        @Override
        public long getItemId(int i) { return i; }

        @Override
        public int getViewTypeCount()
        {
            return 2; // 0 = header, 1 = item
        }

        @Override
        public int getItemViewType(int position)
        {
            return (items.get(position) instanceof SectionHeader) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
        }

        @Override
        public boolean isEnabled(int i)
        {
            // Only feature rows are enabled, so section headers cannot be clicked or selected.
            return items.get(i) instanceof MembershipItem;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup)
        {
            Object obj = items.get(i);

            if ( obj instanceof SectionHeader )
            {
                // Reuse only if we have a matching header view (not lingering viewHolder)
                if ( convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof String) )
                {
                    convertView = new TextView(context);
                    convertView.setTag("header");
                }
                TextView header = (TextView) convertView;
                SectionHeader sh = (SectionHeader) obj;
                header.setText(sh.title);
                header.setTextColor(ContextCompat.getColor(context, R.color.brand_accent_color));
                header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                header.setTypeface(Typeface.DEFAULT_BOLD);
                // Headers get more padding above than below, so the gap before a section is larger
                // than the gap to its first row.
                header.setPadding(dp(16), dp(20), dp(16), dp(8));
                header.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                return header;
            }
            else
            {
                MembershipItem item = (MembershipItem) obj;
                ViewHolder viewHolder;

                // Reuse only if convertView has ViewHolder tag (not header)
                if ( convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ViewHolder) )
                {
                    LayoutInflater mInflater = LayoutInflater.from(context);
                    convertView = mInflater.inflate(R.layout.membership_matrix_list_item, viewGroup, false);
                    viewHolder = new ViewHolder();
                    viewHolder.name = (TextView) convertView.findViewById(R.id.itemName);
                    viewHolder.checked = (ImageView) convertView.findViewById(R.id.itemChecked);
                    viewHolder.modifier = (TextView) convertView.findViewById(R.id.itemModifier);
                    viewHolder.divider = convertView.findViewById(R.id.itemDivider);
                    convertView.setTag(viewHolder);
                }
                else
                {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                viewHolder.name.setText(item.getName());
                // The check mark and modifier views from the shared row layout are always hidden
                // in this list.
                viewHolder.checked.setVisibility(View.GONE);
                viewHolder.modifier.setVisibility(View.GONE);

                // Set background based on position in section (rounded corners)
                int pos = item.getPositionInSection();
                int size = item.getSectionSize();

                // Example for a section of 3: position 0 gets the top shape, 1 the middle and 2
                // the bottom; a section of 1 gets the single shape regardless of position.
                if ( size == 1 )
                {
                    // Single item - rounded on all corners
                    convertView.setBackgroundResource(R.drawable.bg_section_single);
                }
                else if ( pos == 0 )
                {
                    // First item - rounded top
                    convertView.setBackgroundResource(R.drawable.bg_section_top);
                }
                else if ( pos == size - 1 )
                {
                    // Last item - rounded bottom
                    convertView.setBackgroundResource(R.drawable.bg_section_bottom);
                }
                else
                {
                    // Middle item - no rounding
                    convertView.setBackgroundResource(R.drawable.bg_section_middle);
                }

                // Show divider between items (hide on last item)
                if ( viewHolder.divider != null )
                {
                    // The divider shows under every row except the last in its section; for a
                    // single-item section, 0 < 0 is false, so it is hidden.
                    viewHolder.divider.setVisibility(pos < size - 1 ? View.VISIBLE : View.GONE);
                }

                return convertView;
            }
        }

        private int dp(int dp)
        {
            // Converts dp to pixels, truncating the fraction; at density 1.5, dp(16) gives 24 and
            // dp(20) gives 30.
            return (int)(dp * context.getResources().getDisplayMetrics().density);
        }
    }

    /**
     * Section header marker class
     */
    static class SectionHeader
    {
        /**
         * Text shown in the header row; instances carry no other data and serve as markers in
         * flatItems.
         */
        String title;
        SectionHeader(String t) { this.title = t; }
    }

    /**
     * ViewHolder for reusable membership item views
     */
    static class ViewHolder
    {
        TextView name;
        ImageView checked;
        TextView modifier;
        /**
         * The divider may be missing from the inflated layout, which is why getView checks it for
         * null before use.
         */
        View divider;
    }

    /**
     * Extended membership item with section info
     */
    public class MembershipItem
    {
        private String name;
        private String description;
        /**
         * Both values are set by buildSections and read only by the adapter to choose the row
         * background and divider visibility.
         */
        private int sectionSize;
        private int positionInSection;

        public MembershipItem()
        {
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getDescription()
        {
            return description;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public int getSectionSize()
        {
            return sectionSize;
        }

        public void setSectionSize(int size)
        {
            this.sectionSize = size;
        }

        public int getPositionInSection()
        {
            return positionInSection;
        }

        public void setPositionInSection(int position)
        {
            this.positionInSection = position;
        }
    }

}
