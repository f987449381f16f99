/*
 * Keeps one model per history file name that lists the activities resolving an intent and records
 * which one the user picks. get caches models in a static map, and the constructor loads past
 * choices from the XML file once. setIntent fills the activities list from the package manager.
 * chooseActivity appends a timestamped, weighted record to history, trims it, rewrites the file
 * and ranks again. Both lists go to the ranker on each sort, and observers are notified
 * afterwards. The activities list stays empty until setIntent is called, so getActivity and
 * chooseActivity have nothing to index before that.
 */
package com.mivorio.dev283381.app337041;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activities that take an intent, ranked by DecayingAppRanker from the history of past
 * choices, which is kept in an XML file of the app's storage. There is one model per history file
 * name, shared by every caller; observers are told whenever the list or its order changes.
 */
final class ChooserDataModel extends DataSetObservable {

    private static final String LOG_TAG = "ChooserDataModel";

    private static final String TAG_HISTORICAL_RECORDS = "historical-records";
    private static final String TAG_HISTORICAL_RECORD = "historical-record";
    private static final String ATTRIBUTE_ACTIVITY = "activity";
    private static final String ATTRIBUTE_TIME = "time";
    private static final String ATTRIBUTE_WEIGHT = "weight";

    /** The oldest records are dropped beyond this many. */
    private static final int HISTORY_MAX_SIZE = 50;

    /**
     * Static and process-wide: a model made for a file name stays here, so later get calls reuse
     * it.
     */
    private static final Map<String, ChooserDataModel> dataModels = new HashMap<String, ChooserDataModel>();

    private final List<AppRank> activities = new ArrayList<AppRank>();
    private final List<ActivityTimeWeight> history = new ArrayList<ActivityTimeWeight>();
    /**
     * Receives both lists on every sort, after a new intent and after each recorded choice.
     */
    private final TrackListsListener ranker = new DecayingAppRanker(this, (byte) 0);
    private final Context context;
    private final String historyFileName;
    private Intent intent;
    private ModelListener modelListener;

    /**
     * The context matters only on the first call for a name; later calls return the cached model
     * and ignore it.
     */
    static ChooserDataModel get(Context context, String historyFileName) {
        ChooserDataModel dataModel = dataModels.get(historyFileName);
        if (dataModel == null) {
            dataModel = new ChooserDataModel(context, historyFileName);
            dataModels.put(historyFileName, dataModel);
        }
        return dataModel;
    }

    private ChooserDataModel(Context context, String historyFileName) {
        // The application context is kept, because the model stays in the static map beyond any
        // one screen.
        this.context = context.getApplicationContext();
        this.historyFileName = historyFileName;
        readHistory();
    }

    /** Lists the activities that take the intent, ranked. */
    void setIntent(Intent intent) {
        // Compared by identity: passing the same Intent object again skips the query, while an
        // equal but different object queries the package manager again.
        if (this.intent == intent) {
            return;
        }
        this.intent = intent;
        activities.clear();
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            activities.add(new AppRank(resolveInfo));
        }
        sortActivities();
    }

    int getActivityCount() {
        return activities.size();
    }

    ResolveInfo getActivity(int index) {
        return activities.get(index).resolveInfo;
    }

    /** The first-ranked activity, or null if none takes the intent. */
    ResolveInfo getDefaultActivity() {
        return activities.isEmpty() ? null : activities.get(0).resolveInfo;
    }

    int getHistorySize() {
        return history.size();
    }

    void setModelListener(ModelListener modelListener) {
        this.modelListener = modelListener;
    }

    /**
     * Returns the intent aimed at the activity at index and records the choice, which ranks the
     * activities again; returns null if the model listener handles the choice instead.
     */
    Intent chooseActivity(int index) {
        // index must lie in 0 to getActivityCount() - 1; otherwise List.get throws
        // IndexOutOfBoundsException.
        final ActivityInfo activityInfo = activities.get(index).resolveInfo.activityInfo;
        final ComponentName chosenName = new ComponentName(activityInfo.packageName, activityInfo.name);
        final Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);

        // The listener gets its own copy. When it returns true, the choice is neither recorded nor
        // written, and no intent is returned.
        if (modelListener != null && modelListener.onChooseActivity(this, new Intent(choiceIntent))) {
            return null;
        }

        history.add(new ActivityTimeWeight(chosenName, System.currentTimeMillis(), 1.0f));
        // Records are appended at the end, so removing index 0 drops the oldest: with 51 records
        // one is removed, leaving the newest 50.
        while (history.size() > HISTORY_MAX_SIZE) {
            history.remove(0);
        }
        // The whole history is rewritten on each choice, before ranking again.
        writeHistory();
        sortActivities();
        return choiceIntent;
    }

    private void sortActivities() {
        ranker.onTrackListsChanged(activities, history);
        // notifyChanged calls onChanged on every registered observer, so views refresh after each
        // new ranking.
        notifyChanged();
    }

    private void readHistory() {
        try {
            final FileInputStream in = context.openFileInput(historyFileName);
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // Only historical-record start tags are read; the root and any other tags are
                // skipped. A missing attribute reaches parseLong or parseFloat as null and throws
                // NumberFormatException.
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG && TAG_HISTORICAL_RECORD.equals(parser.getName())) {
                        history.add(new ActivityTimeWeight(parser.getAttributeValue(null, ATTRIBUTE_ACTIVITY),
                                Long.parseLong(parser.getAttributeValue(null, ATTRIBUTE_TIME)),
                                Float.parseFloat(parser.getAttributeValue(null, ATTRIBUTE_WEIGHT))));
                    }
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No choice has been made yet.
        } catch (IOException | XmlPullParserException | NumberFormatException e) {
            // Records parsed before the failure stay in history, and the rest of the file is
            // ignored.
            Log.e(LOG_TAG, "Error reading share history " + historyFileName, e);
        }
    }

    private void writeHistory() {
        try {
            // MODE_PRIVATE replaces the file's previous contents rather than appending to them.
            final FileOutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE);
            try {
                final XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, TAG_HISTORICAL_RECORDS);
                for (ActivityTimeWeight record : history) {
                    serializer.startTag(null, TAG_HISTORICAL_RECORD);
                    // readHistory later passes this flattened component name back to
                    // ActivityTimeWeight as a string.
                    serializer.attribute(null, ATTRIBUTE_ACTIVITY, record.activity.flattenToString());
                    serializer.attribute(null, ATTRIBUTE_TIME, String.valueOf(record.time));
                    serializer.attribute(null, ATTRIBUTE_WEIGHT, String.valueOf(record.weight));
                    serializer.endTag(null, TAG_HISTORICAL_RECORD);
                }
                serializer.endTag(null, TAG_HISTORICAL_RECORDS);
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error writing share history " + historyFileName, e);
        }
    }
}
