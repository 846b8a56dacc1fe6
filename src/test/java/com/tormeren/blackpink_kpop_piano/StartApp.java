package com.tormeren.blackpink_kpop_piano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start command (mvn -q test-compile exec:java): runs the app in its host, Robolectric. Each
 * launcher entry of the real manifest is launched as Android would, with AudioCacheService bound
 * and the services it starts run, and what the screen shows is printed and drawn to
 * target/screens/NAME.png. Its static helpers also serve the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    public static void main(String[] args)
    {
        Result result=new JUnitCore().run(StartApp.class);

        for(Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }

        System.exit(result.wasSuccessful()?0:1);
    }

    @Test
    public void start() throws Exception
    {
        Application app=RuntimeEnvironment.getApplication();
        Intent main=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        File folder=new File("target/screens");
        folder.mkdirs();

        for(ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0))
        {
            Activity screen=launch(new Intent(main).setClassName(app, entry.activityInfo.name));
            View decor=screen.getWindow().getDecorView();
            System.out.println(screen.getTitle()+" ("+entry.activityInfo.name+")");

            for(String title : shownTracks(screen))
            {
                System.out.println("  "+title);
            }

            Bitmap bitmap=Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png=new File(folder, entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.')+1)+".png");

            try(FileOutputStream out=new FileOutputStream(png))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("  drawn to "+png.getPath());
        }
    }

    /**
     * The app's one AudioCacheService, which the screens bind to and start.
     */
    private static AudioCacheService cacheService;

    /**
     * Launches a screen with the real AudioCacheService bound to it, runs the services it starts
     * and lays out what it shows.
     */
    static Activity launch(Intent intent)
    {
        Application app=RuntimeEnvironment.getApplication();

        if(cacheService==null||cacheService.getApplication()!=app)
        {
            cacheService=Robolectric.buildService(AudioCacheService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        }

        Activity screen=Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        runStartedServices();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            return (Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs each service that was started, as Android would, and what those start in turn, until
     * none is left and the main looper is idle; gives the services it ran.
     */
    static List<Service> runStartedServices()
    {
        Application app=RuntimeEnvironment.getApplication();
        List<Service> ran=new ArrayList<>();

        for(int quietRounds=0; quietRounds<5; quietRounds++)
        {
            idle();
            Intent intent;

            while((intent=shadowOf(app).getNextStartedService())!=null)
            {
                quietRounds=0;
                ran.add(run(intent));
                idle();
            }

            sleep(40);
        }

        return ran;
    }

    static Service run(Intent intent)
    {
        try
        {
            Class<? extends Service> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

            if(type==AudioCacheService.class)
            {
                //Robolectric records bindService's intent, which has no action, as a start too
                if(intent.getAction()!=null)
                {
                    cacheService.onStartCommand(intent, 0, 1);
                }
                return cacheService;
            }

            if(IntentService.class.isAssignableFrom(type))
            {
                //its own worker thread is left out: the intent is handled here, at once
                Service service=Robolectric.buildService(type, intent).create().get();
                Method handle=type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                return service;
            }

            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs what the main looper holds, frames included.
     */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Runs the main looper until condition holds; fails after about ten seconds.
     */
    static void waitFor(BooleanSupplier condition)
    {
        for(int i=0; i<400; i++)
        {
            idle();

            if(condition.getAsBoolean())
            {
                return;
            }

            sleep(25);
        }

        throw new AssertionError("timed out");
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The track titles the screen's list shows.
     */
    static List<String> shownTracks(Activity screen)
    {
        idle();
        RecyclerView list=screen.findViewById(R.id.track_list);
        List<String> titles=new ArrayList<>();

        for(int i=0; i<list.getChildCount(); i++)
        {
            titles.add(((TextView)list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }

        return titles;
    }
}
