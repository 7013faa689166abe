package examples;

import com.dalrevel.pinsafe.client.agent.AgentXmlRequest;

/**
 * Agent XML API (AgentXmlRequest / AgentAPI): starts a session for a user and prints its id.
 * Usage: AgentExample <server url> <secret> <username>
 */
public class AgentExample {
	public static void main(String[] args) {
		AgentXmlRequest r = new AgentXmlRequest(args[0], args[1]);
		r.startSession(args[2]);
		if (r.send() && r.actionSucceeded()) {
			System.out.println("session " + r.getSessionId());
		} else {
			System.out.println("failed: " + r.getError() + " " + r.getAgentError());
		}
	}
}
