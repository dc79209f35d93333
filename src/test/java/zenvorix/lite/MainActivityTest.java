package zenvorix.lite;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void firstStartMakesTheDefaultFolderAndLaterStartsLoadTheDatabase() {
        MainActivity main = startMain();
        assertEquals("Default", data().GetFolderData().get(0).m_sName);
        assertEquals("New : 0", ((Button) main.findViewById(R.id.button_new)).getText().toString());

        storeFolder("Shop");
        storeDevice(1, "Till", "localhost", 8081);
        main = restartMain();
        expand(main, 1);
        assertEquals(Arrays.asList("1. Till"), titles(main, 1));
        assertEquals("New : 1", ((Button) main.findViewById(R.id.button_new)).getText().toString());
    }
}
