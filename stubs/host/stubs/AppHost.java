// The host that runs the app here, with Robolectric standing in for the Android device: it starts
// the company server stand-in (the http proxy setting points at it), installs the device parts that
// Robolectric lacks, launches the manifest's launcher activity and prints each screen and each toast
// that the app shows. Given a company code (-Dcompany=CODE), it types the code into CompanyScreen and
// taps Submit, and goes on until MainActivity has loaded the bundle's login page, whose URL it prints.
// Run: mvn -q test -Dtest=AppHost -Dcompany=mbedemo
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import fc.com.bms_sky.R;
import fc.com.bms_sky.views.CompanyScreen;
import fc.com.bms_sky.views.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private int toastsShown;

    @Test
    public void run() throws Exception {
        CompanyServer.start();
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        String company = System.getProperty("company", "");

        Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity typedOn = null;
        int toastsWhenTyped = 0;
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runStartedServices();
            printToasts();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("asks the device for: " + next.getAction());
            } else if (next != null) {
                screen = show(next);
            } else if (screen instanceof CompanyScreen) {
                if (company.isEmpty() || (typedOn != null && (typedOn != screen || toastsShown > toastsWhenTyped))) {
                    System.out.println("ends on CompanyScreen");
                    return;
                }
                if (typedOn == null) {
                    System.out.println("types company code \"" + company + "\" and taps Submit");
                    ((EditText) screen.findViewById(R.id.companyNameField)).setText(company);
                    screen.findViewById(R.id.submitBtn).performClick();
                    typedOn = screen;
                    toastsWhenTyped = toastsShown;
                }
            } else if (screen instanceof MainActivity) {
                WebView webView = screen.findViewById(R.id.webView);
                System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the app did not reach its next screen in time");
    }

    private Activity show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("screen: " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Runs each service the app started, and waits until a service that stops itself has done so.
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            long until = System.currentTimeMillis() + 10_000;
            while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }
}
