package com.larvalabs.flow.service;

/**
 * Thrown by FlowService.setupTestUser when a service has no test account.
 */
public class NoTestUserDefinedForService extends Exception {

    public NoTestUserDefinedForService() {
        super("No test user defined for this service.");
    }
}
