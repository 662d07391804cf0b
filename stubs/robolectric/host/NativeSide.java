/*
 * Stand-in for the app's Qt/C++ side, which receives the Java classes' native callbacks over JNI.
 * There is no JNI library here: Robolectric (instrumentedPackages and shadows in
 * robolectric.properties) routes each native method to these shadows, which record what they
 * received and do no more.
 */
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.gardavex.starline_master.main.MainActivity;
import ru.gardavex.starline_master.serial.enumerator.SerialEnumerator;
import ru.gardavex.starline_master.util.LocationWrapper;

public class NativeSide {
    public static final List<String> openedFiles = new CopyOnWriteArrayList<>();
    public static final List<Integer> activityErrors = new CopyOnWriteArrayList<>();
    public static final List<byte[]> serialData = new CopyOnWriteArrayList<>();
    public static final List<Boolean> locationStates = new CopyOnWriteArrayList<>();

    public static void clear() {
        openedFiles.clear();
        activityErrors.clear();
        serialData.clear();
        locationStates.clear();
    }

    @Implements(MainActivity.class)
    public static class MainActivityNatives extends ShadowActivity {
        @Implementation
        public static void openInputFile(String filePath) {
            openedFiles.add(filePath);
        }

        @Implementation
        public static void showActivityError(int error) {
            activityErrors.add(error);
        }
    }

    @Implements(SerialEnumerator.class)
    public static class SerialEnumeratorNatives {
        @Implementation
        public static void dataReaded(byte[] message) {
            serialData.add(message);
        }
    }

    @Implements(LocationWrapper.class)
    public static class LocationWrapperNatives {
        @Implementation
        public static void setLocationEnabled(boolean enable) {
            locationStates.add(enable);
        }
    }
}
