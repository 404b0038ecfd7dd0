/*
 * Builds a details screen for either a location or an event taken from the fragment arguments. The
 * screen has a title, an icon and a header column of tappable rows (description, dates, address,
 * email, phone, website and, for locations, social links), followed by a sectioned list of related
 * items. onCreate reads both parcelables and records an entry metric. onCreateView picks every row
 * from mStore when it is set, else from mEvent. fillLinearLayout draws DetailsAdapter's items into
 * a plain LinearLayout and sends taps to onItemClick, which rebuilds the same item order to find
 * the tapped entity and opens a new screen of this fragment class for it.
 */
package com.drarivio.base.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.drarivio.adapters.ListableTreeAdapter;
import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.entity.Event;
import com.drarivio.entity.Image;
import com.drarivio.entity.Location;
import com.drarivio.entity.DrarivioMetric;
import com.drarivio.misc.ImageLoader;
import com.drarivio.util.IntentSupport;
import com.drarivio.widget.DrarivioImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

/**
 * The full details of a Location or Event. This Fragment determines which is being displayed. A passed in Location
 * object will indicate that a Location is being displayed, otherwise will assume Event.
 */
public class DetailsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Argument key for the event; it is read in onCreate and reused in onItemClick as the extra
     * key for the next screen.
     */
    public static final String EXTRA_EVENT = "extra.event";
    /**
     * A constant representing the Location details to be displayed.
     */
    public static final String EXTRA_LOCATION = "com.drarivio.private.intent.EXTRA_LOCATION";
    protected final String TAG = StoreDetailsFragment.class.getSimpleName();

    /**
     * Location to show; when non-null the location branch is taken throughout, even if an event
     * was also passed.
     */
    Location mStore;

    /**
     * Event to show when no location was passed; in that case it is dereferenced without null
     * checks, so one of the two arguments must be present.
     */
    Event mEvent;

    /**
     * Drawable resource used as the icon placeholder; 0 means no placeholder. It is read in
     * onCreateView, so it must be set before the view is built.
     */
    protected int mDefaultResourceId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are read unconditionally, so getArguments() must return a bundle.
        mStore = (Location) getArguments().getParcelable(EXTRA_LOCATION);
        mEvent = getArguments().getParcelable(EXTRA_EVENT);

        // Runs after both fields are assigned, because the metric name, action, status and id are
        // all chosen from mStore and mEvent.
        setEnterMetrics();

        if (mStore != null) {
            setMetricText("Location Details");
        } else {
            setMetricText("Event Details");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The default path always fills the related-items list; passing false to the overload
        // builds the title, icon and header rows only.
        return onCreateView(inflater, container, savedInstanceState, true);
    }

    /**
     * Header rows are appended in a fixed order: description, event time and address, location
     * contact and address, email, phone, website, then the location's social links.
     */
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
            boolean addAdapter) {

        // Inflated without a parent, so each row added to the header gets the explicit full-width,
        // wrap-height params below.
        View view = inflater.inflate(R.layout.details_list, null);

        final LinearLayout list = (LinearLayout) view.findViewById(android.R.id.list);
        LinearLayout header = (LinearLayout) view.findViewById(R.id.header);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setClickable(false);
        if (mStore != null) {
            title.setText(mStore.getName());
        } else {
            title.setText(mEvent.getName());
        }

        DrarivioImageView iconHolder = (DrarivioImageView) view.findViewById(R.id.list_item_icon);

        // The icon comes from the event when one is set, otherwise from the location.
        Image icon = mEvent == null ? mStore.getIcon() : mEvent.getIcon();
        // Put placeholder picture in place if no icon.
        if ((icon == null) && (mDefaultResourceId != 0)) {
            // Placeholder image with no URL; it only carries mDefaultResourceId into the code
            // below, and no loader call is made for it.
            icon = new Image(0L, 0L, null);
        }
        if ((iconHolder != null) && (icon != null)) {
            // A default resource of 0 or less counts as unset. For example, an icon with default 0
            // and a placeholder id set takes the placeholder id, so the view shows it instead of
            // an empty bitmap.
            if ((icon.getDefaultResource() <= 0) && (mDefaultResourceId != 0)) {
                icon.setDefaultResource(mDefaultResourceId);
            }
            if (icon.getDefaultResource() <= 0) {
                iconHolder.setImageBitmap(null);
            } else {
                iconHolder.setImageResource(icon.getDefaultResource());
            }
            // Only images with a URL go to the image loader; the resource set just above is what
            // the view shows until then.
            if (icon.getUrl() != null) {
                iconHolder.setDrarivioImage(icon);
                mImageLoader.loadImage(iconHolder, null);
            }
        }

        // Events use their description and locations use their information text; null or
        // whitespace-only text adds no row.
        String desc = mEvent != null ? mEvent.getDescription() : mStore.getInformation();

        if ((desc != null) && (!"".equals(desc.trim()))) {
            TextView tDesc = (TextView) inflater.inflate(R.layout.details_item, null);
            tDesc.setText(desc);
            header.addView(tDesc, layoutParams);
        }

        if (mEvent != null) {
            Calendar startDate = mEvent.getStartDate();
            Calendar endDate = mEvent.getEndDate();
            String time;
            // Same-day test compares both day of year and year, because dates exactly a year apart
            // share DAY_OF_YEAR but differ in YEAR and must take the two-line format.
            if (startDate.get(Calendar.DAY_OF_YEAR) == endDate.get(Calendar.DAY_OF_YEAR)
                    && startDate.get(Calendar.YEAR) == endDate.get(Calendar.YEAR)) {
                // Same-day output shows the date once, e.g. start 9:00 AM and end 5:00 PM give
                // "<date>, 9:00 AM - 5:00 PM <zone>". SimpleDateFormat uses the default locale and
                // time zone, not the Calendar's own zone.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, h:mm a");
                time = sdf.format(startDate.getTime());

                SimpleDateFormat sdf2 = new SimpleDateFormat(" - h:mm a zz");

                time = time + sdf2.format(endDate.getTime());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, h:mm a");
                time = sdf.format(startDate.getTime());

                // A multi-day range puts the end on its own line with its full date and the zone.
                SimpleDateFormat sdf2 = new SimpleDateFormat(" -\nMMM d, yyyy, h:mm a zz");
                time = time + sdf2.format(endDate.getTime());
            }
            TextView tTime = (TextView) inflater.inflate(R.layout.details_item, null);
            tTime.setText(time);
            Drawable img = getResources().getDrawable(R.drawable.ic_calendar_small);
            // Tints the icon with the row's text colour; SRC_ATOP keeps the icon's shape while
            // replacing its colour.
            img.setColorFilter(tTime.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
            tTime.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            tTime.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent i = null;
                    // The two conditions cover every SDK level, so exactly one calendar intent
                    // builder runs.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        i = IntentSupport.newCalendarIntent(mEvent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        i = IntentSupport.newCalendarIntentAPI14(mEvent);
                    }
                    startActivity(i);
                }
            });
            header.addView(tTime, layoutParams);

            // The address row depends only on a non-empty location name; the other address parts
            // are not checked.
            if (mEvent.getLocationName() != null && mEvent.getLocationName().length() > 0) {

                // Joins location name, street and "city, state zip" with platform line separators;
                // trim removes only outer whitespace.
                String address = String.format("%s%n%s%n%s, %s %s", mEvent.getLocationName(), mEvent.getAddress(),
                        mEvent.getCity(), mEvent.getState(), mEvent.getZipcode()).trim();

                final TextView tAddress = (TextView) inflater.inflate(R.layout.details_item, null);
                tAddress.setText(address);
                img = getResources().getDrawable(R.drawable.ic_building_small);
                img.setColorFilter(tAddress.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
                tAddress.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                tAddress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addressClicked(tAddress);
                    }
                });
                // The tag marks this row as the address entry so it can be found by tag among the
                // header's children.
                tAddress.setTag("ADDRESS");
                header.addView(tAddress, layoutParams);
            }
        }

        if (mStore != null) {
            String contactName = mStore.getContactName();
            if ((contactName != null) && (!"".equals(contactName.trim()))) {
                TextView tContact = (TextView) inflater.inflate(R.layout.details_item, null);
                tContact.setText(contactName);
                header.addView(tContact, layoutParams);
            }

            // Location address is the street on one line and "city, state zip" on the next.
            String address = String.format("%s%n%s, %s %s", mStore.getStreet(), mStore.getCity(), mStore.getState(),
                    mStore.getZipcode());
            // Skips the row when every part is empty: "" + newline + ", " + " " trims to exactly
            // ",", so that is the only text tested.
            if (!",".equals(address.trim())) {

                final TextView tAddress = (TextView) inflater.inflate(R.layout.details_item, null);
                tAddress.setText(address);
                Drawable img = getResources().getDrawable(R.drawable.ic_building_small);
                img.setColorFilter(tAddress.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
                tAddress.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                tAddress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addressClicked(tAddress);
                    }
                });
                tAddress.setTag("ADDRESS");
                header.addView(tAddress, layoutParams);
            }
        }

        // The location's email is used whenever a location is present, otherwise the event's.
        String email = mStore == null ? mEvent.getEmail() : mStore.getEmail();
        if ((email != null) && (!"".equals(email.trim()))) {
            // Final copy captured by the click listener below.
            final String s = email;
            TextView tEmail = (TextView) inflater.inflate(R.layout.details_item, null);
            tEmail.setText(email);
            Drawable img = getResources().getDrawable(R.drawable.ic_email_small);
            img.setColorFilter(tEmail.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
            tEmail.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            tEmail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The metric is stored before the availability check, so it is recorded even
                    // when no app can send email.
                    DrarivioMetric m = new DrarivioMetric(getMetricString(), "Email", "Click", "Active",
                            String.valueOf(getMetricID()));
                    ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
                    Intent i = IntentSupport.newEmailIntent(getActivity(), s, null, null, null);
                    // Starts the intent only if an activity resolves it, so an unhandled email
                    // intent does nothing.
                    if (IntentSupport.isIntentAvailable(getActivity(), i)) {
                        startActivity(i);
                    }
                }
            });
            tEmail.setTag("EMAIL");
            header.addView(tEmail, layoutParams);
        }

        String phone = mStore == null ? mEvent.getPhone() : mStore.getPhone();
        if ((phone != null) && (!"".equals(phone.trim()))) {
            TextView tPhone = (TextView) inflater.inflate(R.layout.details_item, null);
            tPhone.setText(phone);
            Drawable img = getResources().getDrawable(R.drawable.ic_phone_small);
            img.setColorFilter(tPhone.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
            tPhone.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            tPhone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DrarivioMetric m = new DrarivioMetric(getMetricString(), "Call", "Click", "Active",
                            String.valueOf(getMetricID()));
                    ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());

                    // Reads the phone number again at click time rather than reusing the displayed
                    // text.
                    Intent i = IntentSupport.newPhoneCallIntent(mStore == null ? mEvent.getPhone() : mStore.getPhone());
                    if (IntentSupport.isIntentAvailable(getActivity(), i)) {
                        startActivity(i);
                    }
                }
            });
            header.addView(tPhone, layoutParams);
        }

        // Event URL or location website; the row shows a fixed label, not the address itself.
        final String webAddress = mStore == null ? mEvent.getUrl() : mStore.getWebsite();
        if ((webAddress != null) && (!"".equals(webAddress.trim()))) {
            TextView tWeb = (TextView) inflater.inflate(R.layout.details_item, null);
            tWeb.setText(R.string.label_website);
            Drawable img = getResources().getDrawable(R.drawable.ic_link_small);
            img.setColorFilter(tWeb.getCurrentTextColor(), PorterDuff.Mode.SRC_ATOP);
            tWeb.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            tWeb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DrarivioMetric m = new DrarivioMetric(getMetricString(), "Url", "Click", "Active",
                            String.valueOf(getMetricID()));
                    ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
                    Intent i = IntentSupport.newBrowserIntent(webAddress);
                    startActivity(i);
                }
            });
            header.addView(tWeb, layoutParams);
        }

        if (mEvent != null) {
            ListableTreeAdapter.Listable[] listData = null;
            // Combined list holds children first, then locations. For example, 2 children and 3
            // locations give children at 0–1 and locations at 2–4; onItemClick must build the same
            // order so the tapped position maps back correctly.
            if ((mEvent.getLocations() != null) && (mEvent.getChildren() != null)) {
                listData = new ListableTreeAdapter.Listable[mEvent.getLocations().length + mEvent.getChildren().length];

                for (int i = 0; i < mEvent.getChildren().length; i++) {
                    listData[i] = mEvent.getChildren()[i];
                }

                for (int i = mEvent.getChildren().length; i < listData.length; i++) {
                    listData[i] = mEvent.getLocations()[i - mEvent.getChildren().length];
                }
            } else if (mEvent.getLocations() != null) {
                listData = mEvent.getLocations();
            } else {
                // With no locations, the children array is passed as it is, with no copy.
                listData = mEvent.getChildren();
            }
            if (addAdapter) {
                // true makes the indexer label the event section with the sub-events plural.
                fillLinearLayout(list, new DetailsAdapter(getActivity(), R.layout.sectioned_cell, listData,
                        mImageLoader, true), this);
            }
        } else {
            // Social links come from named location attributes; each row appears only for a
            // non-blank value and opens it with ACTION_VIEW.
            final String fb = mStore.getAttribute("facebookUrl");
            if ((fb != null) && !("".equals(fb.trim()))) {
                TextView tFb = (TextView) inflater.inflate(R.layout.details_item, null);
                tFb.setText("Facebook");
                tFb.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(fb));
                        startActivity(i);
                    }
                });
                header.addView(tFb, layoutParams);
            }

            final String twitter = mStore.getAttribute("twitterUrl");
            if ((twitter != null) && !("".equals(twitter.trim()))) {
                TextView tTwit = (TextView) inflater.inflate(R.layout.details_item, null);
                tTwit.setText("Twitter");
                tTwit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(twitter));
                        startActivity(i);
                    }
                });
                header.addView(tTwit, layoutParams);
            }
            final String youtube = mStore.getAttribute("youtubeUrl");
            if ((youtube != null) && !("".equals(youtube.trim()))) {
                TextView tyt = (TextView) inflater.inflate(R.layout.details_item, null);
                tyt.setText("YouTube");
                tyt.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(youtube));
                        startActivity(i);
                    }
                });
                header.addView(tyt, layoutParams);
            }
            final String linkedin = mStore.getAttribute("linkedInUrl");
            if ((linkedin != null) && !("".equals(linkedin.trim()))) {
                TextView tli = (TextView) inflater.inflate(R.layout.details_item, null);
                tli.setText("Linkedin");
                tli.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(linkedin));
                        startActivity(i);
                    }
                });
                header.addView(tli, layoutParams);
            }
            if (addAdapter) {
                // A location lists its own events; false selects the plain events label.
                fillLinearLayout(list, new DetailsAdapter(getActivity(), R.layout.sectioned_cell, mStore.getEvents(),
                        mImageLoader, false), this);
            }
        }

        return view;
    }

    /**
     * Draws every adapter item into a LinearLayout, which has no adapter support of its own, so
     * views are created for all items at once with no recycling.
     */
    protected static void fillLinearLayout(final LinearLayout layout, final BaseAdapter adapter,
            final AdapterView.OnItemClickListener clickListener) {
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The observer keeps the layout and adapter; on each change it clears the layout and
        // rebuilds all children, passing a null convertView so every item view is new.
        adapter.registerDataSetObserver(new DataSetObserver() {

            @Override
            public void onChanged() {
                layout.removeAllViews();

                for (int i = 0; i < adapter.getCount(); i++) {
                    View v = adapter.getView(i, null, layout);
                    // Final copy of the loop index for the click listener.
                    final int pos = i;
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Mimics an AdapterView click with a null parent and the layout as the
                            // clicked view, so the listener can rely only on pos.
                            clickListener.onItemClick(null, layout, pos, 0L);
                        }

                    });
                    layout.addView(v, layoutParams);
                }
            }

        });

        // Triggers the first build; without it the layout stays empty until the adapter next
        // changes.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores one entry metric: for a location it is Store, no label, ShowDetails, Active and the
     * id; for an event it is Event, no label, View, a null status and the id.
     */
    protected void setEnterMetrics() {

        final DrarivioMetric m = new DrarivioMetric(getMetricString(), null, getMetricAction(), getMetricStatus(),
                String.valueOf(getMetricID()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
    }

    private void addressClicked(final TextView address) {
        DrarivioMetric m = new DrarivioMetric(getMetricString(), "GetDirections", "Click", "Active",
                String.valueOf(getMetricID()));
        ApplicationSettingsActivity.setMetricsPayload(getActivity(), m.toPayloadString());
        // The maps intent gets the displayed address text plus a label: the event's location name
        // or the location's name.
        String s = mStore == null ? mEvent.getLocationName() : mStore.getName();
        Intent i = IntentSupport.newMapsIntent(address.getText().toString(), s);
        if (IntentSupport.isIntentAvailable(getActivity(), i)) {
            startActivity(i);
        }
    }

    protected String getMetricAction() {
        return mStore != null ? "ShowDetails" : "View";
    }

    protected String getMetricStatus() {
        return mStore != null ? "Active" : null;
    }

    protected String getMetricString() {
        return mStore != null ? "Store" : "Event";
    }

    /**
     * Id of the location, else of the event, else 0 when neither is set.
     */
    protected long getMetricID() {
        return mStore != null ? mStore.getId() : mEvent != null ? mEvent.getId() : 0L;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Opens a new FragmentActivity that carries the original arguments, minus the list and
        // entity keys, plus the tapped entity.
        Intent i = new Intent(getActivity(), FragmentActivity.class);
        i.putExtras(getArguments());
        // Removing these keys first leaves only the entity extra added below in the new screen's
        // arguments.
        i.removeExtra("extra.listables");
        i.removeExtra(EXTRA_EVENT);
        i.removeExtra(EXTRA_LOCATION);
        if (mStore != null) {
            // A location screen lists only its events, so pos indexes getEvents directly.
            i.putExtra(EXTRA_EVENT, mStore.getEvents()[pos]);
        } else if (mEvent != null) {
            // Data set mirrors the displayed one: children first, then locations.
            ListableTreeAdapter.Listable[] list = null;
            if ((mEvent.getLocations() != null) && (mEvent.getChildren() != null)) {
                list = new ListableTreeAdapter.Listable[mEvent.getLocations().length + mEvent.getChildren().length];

                for (int i2 = 0; i2 < mEvent.getChildren().length; i2++) {
                    list[i2] = mEvent.getChildren()[i2];
                }

                for (int i2 = mEvent.getChildren().length; i2 < list.length; i2++) {
                    list[i2] = mEvent.getLocations()[i2 - mEvent.getChildren().length];
                }
            } else if (mEvent.getLocations() != null) {
                list = mEvent.getLocations();
            } else {
                list = mEvent.getChildren();
            }

            // Entries that are neither Event nor Location add no entity extra.
            ListableTreeAdapter.Listable l = list[pos];
            if (l instanceof Event) {
                i.putExtra(EXTRA_EVENT, (Event) l);
            } else if (l instanceof com.drarivio.entity.Location) {
                i.putExtra(EXTRA_LOCATION, (com.drarivio.entity.Location) l);
            }
        }
        // The new activity is told to show this same fragment class, so a subclass opens screens
        // of that subclass.
        i.putExtra("EXTRA_FRAGMENT_CLASS", getClass());
        startActivity(i);
    }

    /**
     * Two-section indexer: section 0 holds events and section 1 locations. It assumes every event
     * comes before every location, as in the arrays built above.
     */
    public static class DetailsIndexer implements SectionIndexer {

        private String[] sections;
        private int numEvents = 0;
        private int numLocs = 0;
        private ListableTreeAdapter.Listable[] listables;

        /**
         * Counts events and locations; with a null list, sections and listables stay null.
         */
        public DetailsIndexer(ListableTreeAdapter.Listable[] list, Context context,
                boolean showingSubEvents) {
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i] instanceof Event) {
                        numEvents++;
                    } else if (list[i] instanceof Location) {
                        numLocs++;
                    }
                }
                // Plural labels are chosen by count, e.g. one event selects the singular form of
                // the event label.
                sections = new String[] {
                        context.getResources().getQuantityString(
                                showingSubEvents ? R.plurals.label_sub_events : R.plurals.label_events,
                                numEvents),
                        context.getResources().getQuantityString(R.plurals.label_locations, numLocs) };
                listables = list;
            }
        }

        @Override
        public int getPositionForSection(int section) {
            if (section == 0) {
                // Returns -1 when there are no events, so no row counts as the start of section 0.
                return numEvents == 0 ? -1 : 0;
            }

            if (section == 1) {
                // Locations start right after the events: 2 events and 3 locations give 2; with no
                // events it gives 0.
                return numEvents > 0 ? numEvents : 0;
            }

            // Any other section, including section 2 asked for by the last-item test in
            // DetailsAdapter, gives -1.
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Positions past the end and entries of other types fall back to section 0.
            if (listables.length > position) {
                ListableTreeAdapter.Listable l = listables[position];
                if (l instanceof Event) {
                    return 0;
                } else if (l instanceof Location) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

    }

    /**
     * List adapter that keeps the given order, shows a section header on the first row of each
     * section and hides the divider on a section's last row.
     */
    public static class DetailsAdapter extends ListableTreeAdapter {

        DetailsIndexer mIndexer;
        boolean mShowingSubEvents;

        public DetailsAdapter(Context context, int layout, Listable[] list, ImageLoader loader,
                boolean isShowingSubEvents) {
            super(context, layout, list, loader);
            mShowingSubEvents = isShowingSubEvents;
            // Sorting is disabled and sort() is empty, so the events-then-locations order the
            // indexer needs is kept.
            setDisableSort(true);
            // Called after mShowingSubEvents is assigned, so the indexer is built with the correct
            // label flag.
            setList(list);
        }

        @Override
        public void sort(Comparator<? super Listable> comparator) {

        }

        @Override
        public void setList(Listable[] list) {
            super.setList(list);
            // The indexer is rebuilt for every new list so counts and labels match the current
            // data.
            mIndexer = new DetailsIndexer(list, getContext(), mShowingSubEvents);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            // Header and divider visibility are set on every bind, because a recycled view keeps
            // the state of its previous row.
            bindHeaderToSection(v, position);

            return v;
        }

        private void bindHeaderToSection(View itemView, int itemPosition) {
            TextView headerView = (TextView) itemView.findViewById(R.id.header_text);
            View dividerView = itemView.findViewById(R.id.list_divider);

            // With 2 events then 3 locations: row 0 is in section 0, which starts at 0, so it
            // shows the events header; row 2 starts section 1 and shows the locations header; rows
            // 1, 3 and 4 hide it.
            int section = getSectionForPosition(itemPosition);
            int position = getPositionForSection(section);

            if (position == itemPosition) {
                // if the position is the first in the section, set the header into view
                String title = (String) mIndexer.getSections()[section];
                headerView.setText(title);
                headerView.setVisibility(View.VISIBLE);
            } else {
                // otherwise, hide the header
                headerView.setVisibility(View.GONE);
            }

            // Row 1 equals 2 - 1, so it is the last event and hides its divider. For the last
            // section, position -1 gives -2, which matches no row, so the final row keeps its
            // divider.
            if ((getPositionForSection(section + 1) - 1) == itemPosition) {
                // last item of the section, do not show divider
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        @Override
        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }

    }
}
