package com.raltaro.android;

import android.app.Application;

import com.raltaro.android.core.data.diag.DiagLog;
import com.raltaro.android.core.data.push.PushRegistrar;
import com.raltaro.android.core.update.UpdateRepository;
import com.umeng.message.push.PushService;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import javax.inject.Inject;

/**
 * The Hilt application, wired by hand: it builds the Dagger component generated from
 * RaltaRoApplication_HiltComponents and serves it to Hilt's component managers. Java, because
 * DaggerRaltaRoApplication_HiltComponents_SingletonC only exists once javac's Dagger processor ran.
 */
public class RaltaRoApplication extends Application implements GeneratedComponentManagerHolder {
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(() -> DaggerRaltaRoApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(this))
          .build());

  @Inject
  UpdateRepository updateRepository;

  @Override
  public ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public Object generatedComponent() {
    return componentManager.generatedComponent();
  }

  @Override
  public void onCreate() {
    // Injected first, as Hilt does, so the fields are set before anything else runs.
    ((RaltaRoApplication_GeneratedInjector) generatedComponent()).injectRaltaRoApplication(this);
    super.onCreate();
    DiagLog.INSTANCE.init(this, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
    // The cached manifest first, then a throttled background check.
    updateRepository.start();
    updateRepository.check(false);
    PushRegistrar pushRegistrar = EntryPoints.get(this, PushTokenEntryPoint.class).pushRegistrar();
    // Registers the stored push token with every paired host (throttled per host).
    pushRegistrar.syncIfPaired();
    // The push service hands over this install's token; a release build registers for production.
    PushService.register(this, token -> pushRegistrar.onUmengToken(token, !BuildConfig.DEBUG));
  }
}
