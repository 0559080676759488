package mn.btgt.btgtbarimt.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tax split for each NOAT and NHAT type that the Settings screen offers. */
public class TatwarTest {

    @Test
    public void includedTaxesSumBackToThePriceAndAddedOnesComeOnTop() {
        // noat type, nhat type, price, then the expected total, noat, nhat and grand total
        double[][] cases = {
                {0, 0, 1000, 1000, 0, 0, 1000},
                {0, 3, 1020, 1000, 0, 20, 1020},
                {0, 4, 1000, 1000, 0, 20, 1020},
                {1, 0, 1100, 1000, 100, 0, 1100},
                {1, 3, 1120, 1000, 100, 20, 1120},
                {1, 4, 1100, 1000, 100, 20, 1120},
                {2, 0, 1000, 1000, 100, 0, 1100},
                {2, 3, 1020, 1000, 100, 20, 1120},
                {2, 4, 1000, 1000, 100, 20, 1120},
        };
        for (double[] c : cases) {
            Tatwar t = new Tatwar(c[2], (int) c[0], (int) c[1]);
            String which = "noat " + (int) c[0] + ", nhat " + (int) c[1];
            assertEquals(which, c[3], t.get_total(), 0.001);
            assertEquals(which, c[4], t.get_noat(), 0.001);
            assertEquals(which, c[5], t.get_nhat(), 0.001);
            assertEquals(which, c[6], t.get_GrandTotal(), 0.001);
        }
    }
}
