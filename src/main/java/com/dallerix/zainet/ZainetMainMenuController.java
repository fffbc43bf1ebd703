/*
 * Shows the main menu as a full-size list. Its items come from AppCustomization through update,
 * which also runs on every language change. The language-change listener is registered with
 * ZainetManager in the constructor and removed in viewDidUnload. The forget-passwords item clears
 * the stored edizioni passwords and is then reported like an ordinary item. The language item
 * opens a picker and reports the item only after a language is chosen. Any other item goes
 * straight to m_listener.
 */
package com.dallerix.zainet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsano.MandraActivity;
import com.evsano.ViewController;

import java.util.ArrayList;
import java.util.List;

public class ZainetMainMenuController extends ViewController implements AdapterView.OnItemClickListener, ZainetManager.LanguageChangedListener
{
    public static final int MAINMENUITEM_CONTATTACI = 0;
    public static final int MAINMENUITEM_FAQ = 1;
    public static final int MAINMENUITEM_PRIVACY = 2;
    public static final int MAINMENUITEM_AREA_ABBONATI = 4;
    public static final int MAINMENUITEM_FREEPASS = 5;
    public static final int MAINMENUITEM_ANNOGRATIS = 6;
    public static final int MAINMENUITEM_DIMENTICAEDIZIONIPASSWORD = 7;
    public static final int MAINMENUITEM_CHOOSELANGUAGE = 8;


    /**
     * Starts empty, so the list shows nothing until update is called.
     */
    private List<ZainetMainMenuItem> m_items = new ArrayList<>();
    private ZainetMainMenuListener m_listener;

    private ListView m_listView;
    private EdizioniMenuAdapter m_adapter;


    public ZainetMainMenuController(MandraActivity activity)
    {
        super(activity);

        m_listView = new ListView(m_activity);
        m_adapter = new EdizioniMenuAdapter();
        m_listView.setAdapter(m_adapter);
        m_listView.setOnItemClickListener(this);

        m_view.addView(m_listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ZainetManager.getInstance().addLanguageChangedListener(this);
    }

    public ZainetMainMenuListener getListener()
    {
        return m_listener;
    }

    public void setListener(ZainetMainMenuListener listener)
    {
        this.m_listener = listener;
    }

    @Override
    public void viewDidUnload()
    {
        super.viewDidUnload();
        ZainetManager.getInstance().removeLanguageChangedListener(this);
    }

    /**
     * Replaces the list reference and notifies the adapter, which reads m_items on every call and
     * so sees the new items.
     */
    public void update()
    {

        m_items = AppCustomization.getInstance().getMainMenuItems();
        m_adapter.notifyDataSetChanged();
    }


    /**
     * Reads the outer m_items directly rather than keeping its own copy.
     */
    public class EdizioniMenuAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        @Override
        public int getCount()
        {
            return m_items.size();
        }

        @Override
        public ZainetMainMenuController.ZainetMainMenuItem getItem(int position)
        {
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ZainetMainMenuItem item = m_items.get(position);
            View view = convertView;
            // A recycled row is reused, and only a missing one is inflated.
            if (view == null)
            {
                view = inflate(R.layout.zainet_mainenuitem);
            }

            ImageView iconImgView = (ImageView)view.findViewById(R.id.iconView);
            TextView titleLbl = (TextView)view.findViewById(R.id.captionLbl);

            // Every icon is tinted with the toolbar colour, whatever its image is.
            iconImgView.setColorFilter(getColor(R.color.zainet_toolbar_color));
            iconImgView.setImageResource(item.imageRes);

            titleLbl.setText(item.caption);

            return view;
        }



    }

    public static class ZainetMainMenuItem
    {
        public int imageRes;
        public String caption;
        public int itemId;
        public boolean free;

        public ZainetMainMenuItem(int imageRes, String caption, int itemId)
        {
            this.imageRes = imageRes;
            this.caption = caption;
            this.itemId = itemId;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final ZainetMainMenuItem item = m_items.get(position);

        // After clearing, the code falls through to the listener call at the end of the method.
        if (item.itemId == MAINMENUITEM_DIMENTICAEDIZIONIPASSWORD)
        {
            ZainetManager.getInstance().clearEdizioniUsedPasswords();
        }
        else if (item.itemId == MAINMENUITEM_CHOOSELANGUAGE)
        {
            String[] codes = AppCustomization.getInstance().getAllowedLanguages();
            String[] names = new String[codes.length];
            final List<LangItem> langs = new ArrayList<>();
            for (int i=0;i<codes.length;i++)
            {
                // The display name comes from a string resource built from the code, for example
                // "lang_en" for code "en". When that resource returns null, the raw code is shown
                // instead.
                String key = "lang_" + codes[i];
                String langName = getString(key);
                if (langName == null) langName = codes[i];
                names[i] = langName;
                LangItem langItem = new LangItem(codes[i], langName);
                langs.add(langItem);
            }
            // A final copy lets the dialog's click handler read the codes.
            final String[] langCodes = codes;

            ArrayAdapter<LangItem> adapter = new ArrayAdapter<LangItem>(m_activity,
                    android.R.layout.select_dialog_item, android.R.id.text1, langs)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row shows the language caption with the bitmap named "flag_" plus the
                    // code as a left-hand drawable, padded by 5 dp.
                    LangItem langItem = langs.get(position);
                    //Use super class to create the View
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView)v.findViewById(android.R.id.text1);

                    tv.setText(langItem.caption);
                    Bitmap bmp = bitmapNamed("flag_" + langItem.code);
                    tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(m_activity.getResources(), bmp), null, null, null);
                    tv.setCompoundDrawablePadding(dips2px(5));

                    return v;
                }
            };


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_language)
                    .setAdapter(adapter, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // which is a position in langs, and langs was built in the same order
                            // as codes, so the index picks the matching code.
                            ZainetManager.getInstance().setActiveLanguage(langCodes[which]);
                            if (m_listener != null)
                            {
                                m_listener.didSelectMainMenuItemId(item.itemId);
                            }
                        }
                    });
            builder.create().show();
            // The listener hears of the item once a language is chosen.
            return;

        }


        if (m_listener != null)
        {
            m_listener.didSelectMainMenuItemId(item.itemId);
        }
    }


    public interface ZainetMainMenuListener
    {
        void didSelectMainMenuItemId(int itemId);
    }

    /**
     * Rebuilds the menu so that captions follow the newly active language.
     */
    @Override
    public void OnLanguageChanged(String languageCode)
    {
        update();
    }


    /**
     * Pairs a language code with its display caption for the picker rows.
     */
    class LangItem
    {
        public String code;
        public String caption;

        public LangItem(String code, String caption)
        {
            this.code = code;
            this.caption = caption;
        }
    }

}
