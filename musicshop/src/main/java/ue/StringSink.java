package ue;

public interface StringSink extends EventSink {

    void updateVisitorId(String visitorId);

    interface VisitorStateProvider {
        String getVisitorId();
    }
}
