/*
 * Turns a decimal coordinate into a "degrees/1,minutes/1,seconds/1000" rational string with the
 * sign dropped, and gives the N or S letter for a latitude; the shared builder is only touched
 * under the class lock.
 */
package app.styling;

public class GpsFormatter {

    private static StringBuilder sBuilder = new StringBuilder(20);

    public static final synchronized String formatGpsRational(double coord) {
        double degs = Math.abs(coord);
        int deg = (int) degs;
        double minutes = (degs * 60.0D) - (60.0D * deg);
        int min = (int) minutes;
        // Seconds are kept in thousandths and truncated, so -12.5 gives degrees 12, minutes 30,
        // seconds 0 and "12/1,30/1,0/1000".
        int sec = (int) (((minutes * 60.0D) - (60.0D * min)) * 1000.0D);
        sBuilder.setLength(0);
        sBuilder.append(deg);
        sBuilder.append("/1,");
        sBuilder.append(min);
        sBuilder.append("/1,");
        sBuilder.append(sec);
        sBuilder.append("/1000");
        return sBuilder.toString();
    }

    public static String latitudeRef(double latitude) {
        return latitude < 0.0D ? "S" : "N";
    }

}
