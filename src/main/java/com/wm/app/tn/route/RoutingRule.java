package com.wm.app.tn.route;

/**
 * A rule that routes documents; it holds the details of the integration it delivers to.
 */
public class RoutingRule {

    private final IntegrationDetails integrationDetails;

    /**
     * The details are kept as given, and null is not rejected.
     */
    public RoutingRule(IntegrationDetails integrationDetails) {
        this.integrationDetails = integrationDetails;
    }

    public IntegrationDetails getIntegrationDetails() {
        return integrationDetails;
    }
}
