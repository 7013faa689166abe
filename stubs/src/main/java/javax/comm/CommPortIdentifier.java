/*
 * Stand-in for the Java Communications API (javax.comm), not served by any registry. Written from
 * the callers in this project; only the members they use. Ports are the serial (ttyS*, ttyUSB*,
 * ttyACM*) and parallel (lp*) device files present under /dev.
 */
package javax.comm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Names a communications port of this machine.
 */
public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;
    public static final int PORT_PARALLEL = 2;

    private final String name;
    private final int portType;

    private CommPortIdentifier(String name, int portType) {
        this.name = name;
        this.portType = portType;
    }

    /**
     * @return the ports found on this machine, ordered by name
     */
    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        List<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
        String[] names = new File("/dev").list();
        if (names != null) {
            Arrays.sort(names);
            for (String n : names) {
                if (n.matches("tty(S|USB|ACM)[0-9]+")) {
                    ports.add(new CommPortIdentifier("/dev/" + n, PORT_SERIAL));
                } else if (n.matches("lp[0-9]+")) {
                    ports.add(new CommPortIdentifier("/dev/" + n, PORT_PARALLEL));
                }
            }
        }
        return Collections.enumeration(ports);
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return portType;
    }
}
