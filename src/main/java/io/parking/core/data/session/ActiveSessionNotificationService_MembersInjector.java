/*
 * Fills the four dependency fields of an ActiveSessionNotificationService after the object already
 * exists, instead of through its constructor. create or the constructor stores four source
 * objects, and injectMembers calls get() on each one. Each result goes to a static setter that
 * writes one field. The setters can also be called alone to assign a single field.
 */
package io.parking.core.data.session;

import e.a;

import io.parking.core.data.SchedulerPool;
import io.parking.core.data.api.AuthorizationEventProvider;
import io.parking.core.settings.AppSettingsRepository;

public final class ActiveSessionNotificationService_MembersInjector
    implements e.a<ActiveSessionNotificationService> {
  /**
   * Each source is read only in injectMembers, so every injection calls get() once per source and
   * takes whatever it returns at that moment.
   */
  private final g.a.a<SessionRepository> sessionRepositoryProvider;

  private final g.a.a<AppSettingsRepository> appSettingsRepositoryProvider;

  private final g.a.a<SchedulerPool> schedulersProvider;

  private final g.a.a<AuthorizationEventProvider> authorizationEventProvider;

  public ActiveSessionNotificationService_MembersInjector(
      g.a.a<SessionRepository> sessionRepositoryProvider,
      g.a.a<AppSettingsRepository> appSettingsRepositoryProvider,
      g.a.a<SchedulerPool> schedulersProvider,
      g.a.a<AuthorizationEventProvider> authorizationEventProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.appSettingsRepositoryProvider = appSettingsRepositoryProvider;
    this.schedulersProvider = schedulersProvider;
    this.authorizationEventProvider = authorizationEventProvider;
  }

  public static e.a<ActiveSessionNotificationService> create(
      g.a.a<SessionRepository> sessionRepositoryProvider,
      g.a.a<AppSettingsRepository> appSettingsRepositoryProvider,
      g.a.a<SchedulerPool> schedulersProvider,
      g.a.a<AuthorizationEventProvider> authorizationEventProvider) {
    return new ActiveSessionNotificationService_MembersInjector(
        sessionRepositoryProvider,
        appSettingsRepositoryProvider,
        schedulersProvider,
        authorizationEventProvider);
  }

  /**
   * Fields are set in a fixed order: session repository, app settings, schedulers, then
   * authorization events. If a get() throws, the fields before it are already set.
   */
  @Override
  public void injectMembers(ActiveSessionNotificationService instance) {
    injectSessionRepository(instance, sessionRepositoryProvider.get());
    injectAppSettingsRepository(instance, appSettingsRepositoryProvider.get());
    injectSchedulers(instance, schedulersProvider.get());
    injectAuthorizationEventProvider(instance, authorizationEventProvider.get());
  }

  public static void injectSessionRepository(
      ActiveSessionNotificationService instance, SessionRepository sessionRepository) {
    // Writes the field directly, so the field must be visible to this package. A null argument is
    // stored as it is.
    instance.sessionRepository = sessionRepository;
  }

  public static void injectAppSettingsRepository(
      ActiveSessionNotificationService instance, AppSettingsRepository appSettingsRepository) {
    instance.appSettingsRepository = appSettingsRepository;
  }

  public static void injectSchedulers(
      ActiveSessionNotificationService instance, SchedulerPool schedulers) {
    instance.schedulers = schedulers;
  }

  public static void injectAuthorizationEventProvider(
      ActiveSessionNotificationService instance,
      AuthorizationEventProvider authorizationEventProvider) {
    instance.authorizationEventProvider = authorizationEventProvider;
  }
}
