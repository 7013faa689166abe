/*
 * Runs sample administration calls against a PINsafe server at a fixed local URL. Each helper
 * describes the change in a PINsafeUser or PINsafeReport, attaches it to a fresh UserAdminRequest
 * or HelpdeskRequest built from the two constants, sends it, and prints the outcome, the error
 * text and the raw response. The helpers share no state beyond those constants. main runs only two
 * of them: a user count over repository "*", then attaching the inactive policy to "ann".
 */
package com.dalrevel.pinsafe.client.admin;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class SamplePINsafeAdminClient {
    
    /**
     * Server base URL handed to every request constructor in this class, always paired with
     * SECRET.
     */
    private static final String PINSAFE = "http://localhost:8080/pinsafe";
    private static final String SECRET = "secret";

    public SamplePINsafeAdminClient() {
    }

    /**
     * Queues a create on r, then calls setRights, which builds, sends and prints its own update
     * request granting single and dual. That update goes out before r, so the server sees the
     * update first and the create second.
     */
    private static void addUser(String username) {
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        PINsafeUser user = new PINsafeUser(username);
        r.createUser(user);
        Set<PINsafeUserRight> rights = EnumSet.of(PINsafeUserRight.single, PINsafeUserRight.dual);
        setRights(user, rights, true);
        send(r);
    }

    /**
     * Sends once and prints SUCCESS or FAILURE from the boolean result, then getError() and the
     * raw response. Several helpers below repeat these same lines inline rather than calling this
     * method.
     */
    private static void send(BaseAdminXmlRequest r) {
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * Both users go into one createUsers call, so a single send creates ann1 and jim1 together,
     * each with its own policies, rights and PIN.
     */
    private static void adminRequests() {
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        PINsafeUser ann = new PINsafeUser("ann1");
        // ann1 is created with the disabled policy attached; helpdeskRequests detaches it again.
        ann.attach(PINsafeUserPolicy.disabled, PINsafeUserPolicy.pinNeverExpires);
        ann.grant(PINsafeUserRight.single, PINsafeUserRight.dual);
        ann.setPIN("1234");
        PINsafeUser jim = new PINsafeUser("jim1");
        jim.grant(PINsafeUserRight.single, PINsafeUserRight.helpdesk);
        jim.setPIN("5678");
        r.createUsers(Arrays.asList(ann, jim));
        send(r);
    }

    /**
     * The update names only ann1 and the disabled policy to detach, so this undoes the disabled
     * state that adminRequests sets on the same user.
     */
    private static void helpdeskRequests() {
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        PINsafeUser ann = new PINsafeUser("ann1");
        ann.detach(PINsafeUserPolicy.disabled);
        r.updateUser(ann);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * The update carries only the send-credentials flag for the named user.
     */
    private static void resend(String username) {
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        PINsafeUser user = new PINsafeUser(username);
        user.setSendCredentials(true);
        r.updateUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * lock == true attaches the locked policy and false detaches it. The update is addressed to
     * the given repository through updateUserGivenRepository rather than the plain updateUser.
     */
    private static void lock(String username, String repo, boolean lock) {
        PINsafeUser user = new PINsafeUser(username);
        if (!lock) {
            user.detach(PINsafeUserPolicy.locked);
        } else {
            user.attach(PINsafeUserPolicy.locked);
        }
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        r.updateUserGivenRepository(user, repo);
        send(r);
    }

    /**
     * Same shape as lock but with the inactive policy; here the inactive flag chooses attach or
     * detach.
     */
    private static void deactivate(String username, String repo, boolean inactive) {
        PINsafeUser user = new PINsafeUser(username);
        if (!inactive) {
            user.detach(PINsafeUserPolicy.inactive);
        } else {
            user.attach(PINsafeUserPolicy.inactive);
        }
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        r.updateUserGivenRepository(user, repo);
        send(r);
    }

    /**
     * alert picks which transport the destination is set on: the alert transport when true, the
     * string transport when false.
     */
    private static void setTransport(String username, String transport, String destination,
                                     boolean alert) {
        PINsafeUser user = new PINsafeUser(username);
        if (alert) {
            user.setAlertTransport(transport, destination);
        } else {
            user.setStringTransport(transport, destination);
        }
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.updateUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * The user object carries only the name; sendStringsForUser makes it the target of the
     * request.
     */
    private static void sendStrings(String username) {
        PINsafeUser user = new PINsafeUser(username);
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        r.sendStringsForUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * Grants or revokes a single right and sends it through UserAdminRequest, whereas setPolicy
     * sends policy changes through HelpdeskRequest.
     */
    private static void setRight(String username, PINsafeUserRight right, boolean allow) {
        PINsafeUser user = new PINsafeUser(username);
        if (allow) {
            user.grant(right);
        } else {
            user.revoke(right);
        }
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.updateUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * Mutates the caller's user, granting or revoking every right in the set, then sends an update
     * for it. An empty set still sends an update with no rights changed.
     */
    private static void setRights(PINsafeUser user, Set<PINsafeUserRight> rights, boolean allow) {
        if (allow) {
            for (PINsafeUserRight right : rights) {
                user.grant(right);
            }
        } else {
            for (PINsafeUserRight right : rights) {
                user.revoke(right);
            }
        }
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.updateUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    private static void deleteUser(String username) {
        PINsafeUser user = new PINsafeUser(username);
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.deleteUser(new PINsafeUser(username));
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * allow == true attaches the policy and false detaches it, for example setPolicy("ann",
     * inactive, true) from main.
     */
    private static void setPolicy(String username, PINsafeUserPolicy policy, boolean allow) {
        PINsafeUser user = new PINsafeUser(username);
        if (allow) {
            user.attach(policy);
        } else {
            user.detach(policy);
        }
        HelpdeskRequest r = new HelpdeskRequest(PINSAFE, SECRET);
        r.updateUser(user);
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * The user's details come back in the printed response, not in a return value.
     */
    private static void readUser(String username) {
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.readUser(new PINsafeUser(username));
        boolean success = r.send();
        System.out.println((success ? "SUCCESS" : "FAILURE") + " " + r.getError());
        System.out.println(r.getResponse());
    }

    /**
     * Asks the server to synchronise the repository with the given name.
     */
    private static void sync(String repName) {
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.syncRepo(repName);
        send(r);
    }

    /**
     * The report object chooses both the report kind and the repository; UserAdminRequest.report
     * then carries it to the server.
     */
    private static void reportLocked(String rep) {
        PINsafeReport p = new PINsafeReport();
        p.requestLocked();
        p.setRepository(rep);
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.report(p);
        send(r);
    }

    private static void reportDisabled(String rep) {
        PINsafeReport p = new PINsafeReport();
        p.requestDisabled();
        p.setRepository(rep);
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.report(p);
        send(r);
    }


    /**
     * Unlike the other report helpers, the repository is fixed to "*" and the only input is the
     * date passed to requestIdle.
     */
    @SuppressWarnings("deprecation")
    private static void reportIdle(Date date) {
        PINsafeReport p = new PINsafeReport();
        p.requestIdle(date);
        p.setRepository("*");
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.report(p);
        send(r);
    }

    private static void reportAllUsers(String rep) {
        PINsafeReport p = new PINsafeReport();
        p.requestAllUsers();
        p.setRepository(rep);
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.report(p);
        send(r);
    }

    /**
     * Requests a count of users, not a list, for the given repository.
     */
    private static void reportCountUsers(String rep) {
        PINsafeReport p = new PINsafeReport();
        p.countAllUsers();
        p.setRepository(rep);
        UserAdminRequest r = new UserAdminRequest(PINSAFE, SECRET);
        r.report(p);
        send(r);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Only these two calls run; the other helpers are reached only by editing main.
        reportCountUsers("*");
        setPolicy("ann", PINsafeUserPolicy.inactive, true);
    }
    
}
