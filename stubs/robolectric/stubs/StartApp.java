// The start of the app in the Robolectric host that stands in for the phone: MainActivity against
// the catalogue stand-in. Prints the screen's title and the rows of its list, and saves a picture
// of the screen to target/main-screen.png.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.valletor.amharic_music.MainActivity;
import com.valletor.amharic_music.R;
import com.valletor.amharic_music.RingListClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.startCatalogue();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        Host.until(() -> list.getAdapter() != null && list.getChildCount() > 2);
        long shown = System.currentTimeMillis();
        Host.until(() -> System.currentTimeMillis() - shown > 1500);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof RingListClass) {
                RingListClass row = (RingListClass) list.getItemAtPosition(i);
                System.out.println(row.id.equals("c") ? "== " + row.categoryName + " ==" : "  " + row.title + " - " + row.description);
            }
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }
}
