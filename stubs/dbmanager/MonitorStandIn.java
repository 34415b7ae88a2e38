/**
 * Stands in for the monitor server process in a try without a monitor: started by the stand-in
 * start.sh (java source launcher), it only stays alive until the stand-in stop.sh ends it.
 */
public class MonitorStandIn {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("monitor stand-in running for " + System.getProperty("weaver.monitor.home"));
        Thread.sleep(Long.MAX_VALUE);
    }
}
