package tmpmmmsres;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.quaravex.android.app.music.R;
import com.quaravex.android.app.music.activities.LoginActivity;
import com.quaravex.android.app.music.database.DatabaseHelper;
import com.quaravex.android.app.music.utils.android.AndroidHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpMmmsresSmokeTest {
    @Test
    public void smoke() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("app " + app.getClass());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("login up " + a.findViewById(R.id.loginForm) + " toolbar " + a.findViewById(R.id.app_toolbar));
        for (Field f : R.layout.class.getFields()) {
            if (!f.getName().matches("[a-z_0-9]+") || f.getName().startsWith("abc_") || f.getName().startsWith("design_")
                    || f.getName().startsWith("notification") || f.getName().startsWith("support_") || f.getName().startsWith("select_dialog")
                    || f.getName().startsWith("mtrl") || f.getName().startsWith("common_") || f.getName().startsWith("hockeyapp") || f.getName().startsWith("custom_dialog")) continue;
            try {
                FrameLayout root = new FrameLayout(a);
                if (f.getName().equals("single_tile_item")) LayoutInflater.from(a).inflate(f.getInt(null), root, true);
                else LayoutInflater.from(a).inflate(f.getInt(null), root, false);
                System.out.println("ok " + f.getName());
            } catch (Throwable t) {
                System.out.println("FAIL " + f.getName() + " " + t);
                Throwable c = t; while (c.getCause() != null) c = c.getCause(); System.out.println("   cause " + c);
            }
        }
        for (int m : new int[]{R.menu.main, R.menu.manual_login, R.menu.network_error, R.menu.wallet_offline}) {
            PopupMenu pm = new PopupMenu(a, new FrameLayout(a));
            a.getMenuInflater().inflate(m, pm.getMenu());
            System.out.println("menu " + pm.getMenu().size());
        }
        System.out.println(a.getString(R.string.payment_options_string_format_money).length());
        // upgrade path: v7 via the create script, then DatabaseHelper upgrades to 13
        String name = app.getString(R.string.database_databaseHelper_databaseName);
        File path = app.getDatabasePath(name);
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String s : AndroidHelper.readAssetFileContents(app, "database/mmms/v001_v007_create.sql").split(";"))
            if (s.trim().length() > 0) db.execSQL(s);
        db.execSQL("INSERT INTO downloadedtracks (_id, state, localfileUri) VALUES (5, 'done', '/nope.mp3')");
        db.setVersion(7);
        db.close();
        SQLiteDatabase up = DatabaseHelper.getInstance(app).getWritableDatabase();
        Cursor c = up.rawQuery("SELECT * FROM downloadedtracks", null);
        c.moveToFirst();
        System.out.println("version " + up.getVersion() + " cols " + c.getColumnCount() + " state " + c.getString(c.getColumnIndex("state")));
    }
}
