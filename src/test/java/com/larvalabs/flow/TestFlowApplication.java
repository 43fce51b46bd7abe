package com.larvalabs.flow;

/**
 * The application under Robolectric: each test gets a new FlowApplication in the same class
 * loader, so the process-wide singletons of the last test are dropped before it starts.
 */
public class TestFlowApplication extends FlowApplication {

    @Override
    public void onCreate() {
        Host.reset();
        super.onCreate();
    }
}
