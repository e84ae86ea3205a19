package ue;

public interface AnalyticsStateListener extends EventSink {

    void optInAnalytics();

    void optOutAnalytics();

    interface AnalyticsStateProvider {
        boolean isOptedInAnalytics();
    }
}
