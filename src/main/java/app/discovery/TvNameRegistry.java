/*
 * Keeps a list of TV names in private SharedPreferences as one string joined by "||", and records
 * a name in that list. rememberDeviceName reads and cleans the stored list. If the name is already
 * present, ignoring case, it returns the list unchanged. Otherwise it puts the name first, drops
 * the tail entry if the list is too long, and writes the list back.
 */
package app.discovery;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

final class TvNameRegistry {
    public static final TvNameRegistry INSTANCE = new TvNameRegistry();

    private TvNameRegistry() {
    }

    public final List rememberDeviceName(Context ctx, String deviceName) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(deviceName, "deviceName");
        SharedPreferences prefs = ctx.getSharedPreferences("tv_registry", Context.MODE_PRIVATE);
        String raw = prefs.getString("tv_names", "");
        if (raw == null) raw = "";
        // An empty stored string splits into a single empty entry. The trim and the empty-filter
        // below remove it, leaving an empty list.
        List prev = StringsKt.split(raw, new String[]{"||"}, false, 0);
        Collection trimmed = new ArrayList(CollectionsKt.collectionSizeOrDefault(prev, 10));
        for (Object name : prev) {
            trimmed.add(StringsKt.trim((CharSequence) name).toString());
        }
        Collection nonEmpty = new ArrayList();
        for (Object element : trimmed) {
            String name = (String) element;
            if (!(name.length() > 0)) continue;
            nonEmpty.add(element);
        }
        List names = CollectionsKt.toMutableList(nonEmpty);
        // names is never null at this point, so the scan runs only when the list is non-empty. A
        // match returns without writing anything, so the matched name keeps its place in the list.
        if (!Objects.nonNull(names) || !names.isEmpty()) {
            for (Object name : names) {
                if (StringsKt.equals((String) name, deviceName, true)) return names;
            }
        }
        // Newest name first, keep at most 10
        names.add(0, deviceName);
        // Only one entry is removed, so a list that reaches 11 through this insert goes back to
        // 10.
        if (names.size() > 10) {
            names.remove(CollectionsKt.getLastIndex(names));
        }
        // joinToString with limit -1 writes every entry. apply() commits in memory and writes to
        // disk asynchronously, so the returned list can be in use before the disk write finishes.
        prefs.edit().putString("tv_names", CollectionsKt.joinToString(names, "||", "", "", -1, "...", null)).apply();
        return names;
    }
}
