package app.tv.device;

import java.net.NetworkInterface;
import java.util.Comparator;
import java.util.List;

/** Interfaces named in the list first, in its order; all others after, in their own order. */
public final class InterfacePriorityComparator implements Comparator<NetworkInterface> {
    public final List<String> priority;

    public InterfacePriorityComparator(List<String> priority) {
        this.priority = priority;
    }

    private int rank(NetworkInterface intf) {
        int i = priority.indexOf(intf.getName());
        return i < 0 ? priority.size() : i;
    }

    @Override
    public int compare(NetworkInterface a, NetworkInterface b) {
        return Integer.compare(rank(a), rank(b));
    }
}
