package com.dallerix.zainet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsano.JSONObjectEx;
import com.evsano.utils;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.AppHost;

/** What the shelf and language tests share: finding views and reaching the other configurations. */
final class ShelfTestSupport {

    private ShelfTestSupport() {
    }

    /** The views under root whose tag is of the given type (the shelves tag each slot with its item). */
    static <T> List<View> tagged(View root, Class<T> type) {
        List<View> ret = new ArrayList<>();
        if (type.isInstance(root.getTag()))
            ret.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                ret.addAll(tagged(((ViewGroup) root).getChildAt(i), type));
        return ret;
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> ret = new ArrayList<>();
        if (type.isInstance(root))
            ret.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                ret.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return ret;
    }

    static List<String> texts(View root) {
        List<String> ret = new ArrayList<>();
        for (TextView t : views(root, TextView.class))
            ret.add(t.getText().toString());
        return ret;
    }

    /** The issues in the issue shelf's slots, by id. */
    static List<String> issues(ZainetElencoNumeriBookshelfController shelf) {
        List<String> ret = new ArrayList<>();
        for (View slot : tagged(shelf.getView(), ZainetNumeroItem.class))
            ret.add(((ZainetNumeroItem) slot.getTag()).issueId);
        return ret;
    }

    static View slot(View root, String issueId) {
        for (View v : tagged(root, ZainetNumeroItem.class))
            if (((ZainetNumeroItem) v.getTag()).issueId.equals(issueId))
                return v;
        throw new AssertionError("no slot for issue " + issueId);
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the row of a list (the menus) that shows the caption. */
    static void clickRow(ListView list, String caption) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(caption)) {
                list.performItemClick(row, i, 0);
                return;
            }
        }
        fail("no row " + caption);
    }

    static List<String> rows(ListView list) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ret.addAll(texts(list.getAdapter().getView(i, null, list)));
        return ret;
    }

    /** The issue shelf, shown in the running app's activity, with its first issue list loaded. */
    static ZainetElencoNumeriBookshelfController showIssueShelf(MainActivity activity) {
        ZainetElencoNumeriBookshelfController shelf = new ZainetElencoNumeriBookshelfController(activity);
        activity.showModalViewController(shelf);
        waitFor(() -> !issues(shelf).isEmpty());
        return shelf;
    }

    /** The Edicola tab's controller. */
    static ZainetElencoNumeriController edicola(MainActivity activity) throws Exception {
        Field f = com.evsano.TabController.class.getDeclaredField("m_viewControllers");
        f.setAccessible(true);
        return (ZainetElencoNumeriController) ((List<?>) f.get(activity.getRootViewController())).get(0);
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        if (!AppHost.waitFor(condition, 15000))
            fail("condition not reached");
    }

    /**
     * The editions as a configuration that reads them from getAppEdizioni holds them (with
     * lastissue and password_md5); this app's own list is fixed in ZainetManager.
     */
    static void useEditionsFromServer() throws Exception {
        JSONArray edizioni = utils.getJSON(constants.APP_HELPERURL + "getAppEdizioni",
                Collections.singletonMap("appid", utils.getAppId(RuntimeEnvironment.getApplication()))).optJSONArray("edizioni");
        List<ZainetEdizione> list = new ArrayList<>();
        for (int i = 0; i < edizioni.length(); i++) {
            ZainetEdizione edizione = new ZainetEdizione();
            edizione.loadFromJSONObject(new JSONObjectEx(edizioni.optJSONObject(i)));
            list.add(edizione);
        }
        Field f = ZainetManager.class.getDeclaredField("m_edizioniDisponibili");
        f.setAccessible(true);
        f.set(ZainetManager.getInstance(), list);
    }

    /** A multilanguage configuration, installed the way the host installs the customisation. */
    static void useLanguages(String... languages) throws Exception {
        Field f = BaseAppCustomization.class.getDeclaredField("m_instance");
        f.setAccessible(true);
        f.set(null, new AppCustomization() {
            @Override
            public String[] getAllowedLanguages() {
                return languages;
            }
        });
    }
}
