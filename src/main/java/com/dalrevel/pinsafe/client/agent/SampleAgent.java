/*
 * Sends one of two agent requests to a fixed local server, chosen by the system property
 * "provision". When it is true, ann is provisioned in two steps on one request object; otherwise
 * security strings are requested for the user named by the "id" property. Each path separates
 * transport failure (send false: response code, agent error, response) from action failure (send
 * true but actionSucceeded false: agent result, agent error, response).
 */
package com.dalrevel.pinsafe.client.agent;

public class SampleAgent {
    

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Boolean.valueOf yields true only for "true" in any letter case, so a missing or misspelt
        // property falls through to securityStrings. If "id" is unset, null is passed on as the
        // id.
        if (Boolean.valueOf(System.getProperty("provision", "false"))) {
            mobileProvision();
        } else {
            securityStrings(System.getProperty("id"));
        }
    }

    /**
     * The same AgentXmlRequest is reused: provisionCode for ann first, and provision is sent only
     * when that call both sends and succeeds.
     */
    private static void mobileProvision() {
        AgentXmlRequest r = new AgentXmlRequest("http://localhost:8080/pinsafe", "secret");
        r.provisionCode("ann");
        if (r.send()) {
            if (r.actionSucceeded()) {
                System.out.println(r.getAgentResult());
                System.out.println(r.getResponse());
                try {
                    // Pauses five seconds between the two calls. An interrupt is swallowed and
                    // provisioning continues.
                    Thread.sleep(5000L);
                } catch (InterruptedException x) {
                }
                // Rebuilds r as the provision call with a null second argument and a fixed code,
                // then sends it.
                r.provision("ann", null, "1234567890");
                if (r.send()) {
                    if (r.actionSucceeded()) {
                        System.out.println(r.getAgentResult());
                        System.out.println(r.getResponse());
                   } else {
                        System.out.println("Request failed, " + r.getAgentResult() + ", " +
                                           r.getAgentError());
                        System.out.println(r.getResponse());
                    }
                } else {
                    System.out.println("Send failed, " + r.getResponseCode());
                    System.out.println(r.getAgentError());
                    System.out.println(r.getResponse());
                }
            } else {
                System.out.println("Request failed, " + r.getAgentResult() + ", " +
                                   r.getAgentError());
                System.out.println(r.getResponse());
            }
        } else {
            System.out.println("Send failed, " + r.getResponseCode());
            System.out.println(r.getAgentError());
            System.out.println(r.getResponse());
        }
    }

    private static void securityStrings(String id) {
        AgentXmlRequest r = new AgentXmlRequest("http://localhost:8080/pinsafe", "secret");
        r.securityStrings(id);
        // Prints the request's string form before it is sent.
        System.out.println(r);
        if (r.send()) {
            if (r.actionSucceeded()) {
                System.out.println(r.getAgentResult());
                System.out.println(r.getResponse());
            } else {
                System.out.println("Request failed, " + r.getAgentResult() + ", " +
                                   r.getAgentError());
                System.out.println(r.getResponse());
            }
        } else {
            System.out.println("Send failed, " + r.getResponseCode());
            System.out.println(r.getAgentError());
            System.out.println(r.getResponse());
        }
    }
}
