package mn.btgt.btgtbarimt.database;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarimtDBTest {
    private final BarimtDB db = new BarimtDB(RuntimeEnvironment.getApplication());

    private static Noatus bill(long saveTime) {
        Noatus n = new Noatus();
        n.set_value("Талх");
        n.set_qty(2);
        n.set_total(1000);
        n.set_noat(100);
        n.set_nhat(20);
        n.set_saveDate(saveTime);
        n.set_key(5);
        return n;
    }

    @Test
    public void offlineReceiptsAreListedUntilTheServerAnswersThem() throws Exception {
        Noatus offline = bill(1700000000000L);
        db.addNoatusMultiple(Arrays.asList(offline, bill(0)));
        JSONArray list = db.getNoatusOfflineString();
        assertEquals(1, list.length());
        JSONObject row = list.getJSONObject(0);
        assertEquals(1120, row.getDouble("grandTotal"), 0.001);
        assertEquals("1700000000000", row.getString("save_time"));
        assertEquals(5, row.getInt("random_key"));

        offline.set_ddtd("000000000000000000000000000000042");
        db.updateNoatusOffline(Collections.singletonList(offline));
        assertEquals(0, db.getNoatusOfflineString().length());
        assertEquals(2, db.getNoatus().size());
        db.deleteNoat("000000000000000000000000000000042");
        assertEquals(1, db.getNoatus().size());
    }

    @Test
    public void dbcheckAddsTheDateColumnToAnOlderTable() {
        db.getWritableDatabase().execSQL("ALTER TABLE noatus DROP COLUMN datex");
        db.dbcheck();
        Noatus n = bill(0);
        n.set_datex("2026-12-16 10:00:00");
        db.addNoatusMultiple(Collections.singletonList(n));
        assertEquals("2026-12-16 10:00:00", db.getNoatus().get(0).get_datex());
    }
}
