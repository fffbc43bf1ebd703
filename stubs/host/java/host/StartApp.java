/*
 * The README's start command (mvn test -Dtest=StartApp): launches MainActivity on the host
 * stand-in against the backend stand-in, lets it run for a bounded time and prints what the screen
 * shows: the tabs, the edition shown and the issues listed on the Edicola tab.
 */
package host;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dallerix.zainet.MainActivity;
import com.dallerix.zainet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        MainActivity activity = AppHost.start();
        System.out.println("Zainet started against " + AppHost.backend().url());

        System.out.println("Tabs: " + String.join(" | ", AppHost.tabTitles(activity)));

        // The host's TabHost keeps the tab contents off the window; read the Edicola tab's view.
        View edicola = AppHost.tabHost(activity).getCurrentView();
        ViewPager covers = edicola.findViewById(R.id.copertineCarouselView);
        AppHost.waitFor(() -> covers.getAdapter() != null && covers.getAdapter().getCount() > 0, 20000);
        System.out.println("Edition: " + ((TextView) edicola.findViewById(R.id.edizioneLbl)).getText());
        int count = covers.getAdapter() == null ? 0 : covers.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            covers.setCurrentItem(i, false);
            AppHost.run(100);
            System.out.println("  " + ((TextView) edicola.findViewById(R.id.numeroLbl)).getText()
                    + " - " + ((TextView) edicola.findViewById(R.id.nomeEdizioneLbl)).getText()
                    + " [" + ((Button) edicola.findViewById(R.id.openBtn)).getText() + "]");
        }
        AppHost.run(5000);
        activity.finish();
    }
}
