/*
 * Tests how coordinates and links are resolved offline by LocationLinkResolver and VCardLocation,
 * and how KML, CSV, TCX, FIT and GeoJSON input becomes a GpxFile. Each test passes an in-memory
 * string, byte buffer or temporary file to a static entry point. It then asserts on the Resolved
 * or Result fields, or on the ConversionResult's file or failure value. The tests share no state,
 * so they can run in any order. The Robolectric runner provides the application whose cache
 * directory holds the vCard file.
 */
package com.renvaren.dmdplayground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvaren.dmdplayground.intake.LocationLinkResolver;
import com.renvaren.dmdplayground.intake.VCardLocation;
import com.renvaren.dmdplayground.intake.convert.ConversionResult;
import com.renvaren.dmdplayground.intake.convert.CsvToGpx;
import com.renvaren.dmdplayground.intake.convert.FitToGpx;
import com.renvaren.dmdplayground.intake.convert.GeoJsonToGpx;
import com.renvaren.dmdplayground.intake.convert.KmlToGpx;
import com.renvaren.dmdplayground.intake.convert.TcxToGpx;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locations shared or opened into the app, resolved offline; files of other formats converted to GPX. */
@RunWith(RobolectricTestRunner.class)
public class IntakeTest {

    @Test
    public void degreesMinutesSecondsKeepTheirHemispheres() {
        // 41°52'41.2" is 41 + 52/60 + 41.2/3600 = 41.878111, and the S makes it negative; W does
        // the same for longitude.
        LocationLinkResolver.Resolved r = LocationLinkResolver.tryOffline("41°52'41.2\"S 87°37'47.3\"W", null);
        assertEquals(-41.878111, r.lat, 1e-5);
        assertEquals(-87.629806, r.lon, 1e-5);
        // Degrees with decimal minutes: 87 + 37.789/60 = 87.629817, negated for W.
        LocationLinkResolver.Resolved dm = LocationLinkResolver.tryOffline("41°52.687'N 87°37.789'W", null);
        assertEquals(-87.629817, dm.lon, 1e-5);
    }

    @Test
    public void navigationLinkAsksToNavigateAtOnce() {
        // The google.navigation scheme carries only q=lat,lon, and it sets navigateImmediately,
        // unlike a plain point link.
        LocationLinkResolver.Resolved r = LocationLinkResolver.tryOffline("google.navigation:q=48.1,11.5", null);
        assertEquals(48.1, r.lat, 1e-9);
        assertTrue(r.navigateImmediately);
    }

    @Test
    public void mapLinksPreferThePlacePinAndDirectionsNavigate() {
        // The viewport centre after @ (41.40, 2.17) differs from the !3d/!4d pin, so the asserted
        // values show which one wins; the place segment gives the name, with + read as a space.
        LocationLinkResolver.Resolved pin = LocationLinkResolver.tryOffline(
                "https://www.google.com/maps/place/Sagrada/@41.40,2.17,15z/data=!4m6!3d41.4036!4d2.1744", null);
        assertEquals(41.4036, pin.lat, 1e-9);
        assertEquals(2.1744, pin.lon, 1e-9);
        assertEquals("Sagrada", pin.name);
        assertFalse(pin.navigateImmediately);

        // The link sits inside free text, so the resolver must find it there; a dir link's
        // destination asks for navigation.
        LocationLinkResolver.Resolved dir = LocationLinkResolver.tryOffline(
                "Let's go https://www.google.com/maps/dir/?api=1&destination=45.1,7.2", null);
        assertEquals(7.2, dir.lon, 1e-9);
        assertTrue(dir.navigateImmediately);

        // OpenStreetMap puts zoom/lat/lon in the fragment after #map=.
        LocationLinkResolver.Resolved osm = LocationLinkResolver.tryOffline(
                "https://www.openstreetmap.org/#map=15/45.4642/9.1900", null);
        assertEquals(45.4642, osm.lat, 1e-9);

        // No numeric coordinates means tryOffline returns null rather than a guess.
        assertNull("an address without coordinates needs the network",
                LocationLinkResolver.tryOffline("Main Street 5 12345 Town", null));
    }

    @Test
    public void gridReferencesAndPlusCodesDecode() {
        // The centre is the cell's south-west corner plus half of 1/8000° on each axis.
        LocationLinkResolver.Resolved plus = LocationLinkResolver.tryOffline("8FVC9G8F+6X", null);
        // The centre of the code's 1/8000° cell.
        assertEquals(47.3655625, plus.lat, 1e-9);
        assertEquals(8.5249375, plus.lon, 1e-9);
        // UTM zone 32 centres on 9°E; 5 000 000 m north is just above 45°N.
        LocationLinkResolver.Resolved utm = LocationLinkResolver.tryOffline("32T 500000 5000000", null);
        // An easting of 500000 m is the zone's central meridian, so the longitude comes out
        // exactly 9.0.
        assertEquals(9.0, utm.lon, 1e-6);
        assertEquals(45.15, utm.lat, 0.01);
        // A short code needs a reference position to be recovered.
        assertNull(LocationLinkResolver.tryOffline("9G8F+6X", null));
        // The short code loses its leading digits; the reference position supplies them, and the
        // result matches the full code above.
        LocationLinkResolver.Resolved near = LocationLinkResolver.tryOffline("9G8F+6X", new double[]{47.4, 8.6});
        assertEquals(47.3655625, near.lat, 1e-9);
        // Row letters of even zones start 500 km below those of odd zones: the Washington Monument.
        LocationLinkResolver.Resolved mgrs = LocationLinkResolver.tryOffline("18SUJ 23487 06483", null);
        assertEquals(38.8895, mgrs.lat, 1e-3);
        assertEquals(-77.0353, mgrs.lon, 1e-3);
    }

    @Test
    public void vCardGivesNameGeoAndAddress() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.vcf");
        Files.write(f.toPath(), ("BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Garage Rossi\r\n"
                + "ADR;TYPE=work:;;Via Emilia 1;Bologna;;40100;Italy\r\nGEO:geo:44.4949,11.3426\r\n"
                + "END:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        // A version 4.0 GEO value carries a geo: prefix and a comma, while the earlier 3.0 card
        // used a semicolon; both must parse.
        VCardLocation.Result r = VCardLocation.read(f);
        assertEquals("Garage Rossi", r.name);
        assertEquals(44.4949, r.latLon[0], 1e-9);
        assertEquals(11.3426, r.latLon[1], 1e-9);
        // The address is assembled from the ADR components, so only the street and city parts are
        // checked, not the exact join.
        assertTrue(r.address, r.address.contains("Via Emilia 1") && r.address.contains("Bologna"));

        Files.write(f.toPath(), "BEGIN:VCARD\r\nFN:Only a name\r\nEND:VCARD\r\n".getBytes(StandardCharsets.UTF_8));
        // Without GEO coordinates the card yields no result at all, even though it has a name.
        assertNull("a name alone is no location", VCardLocation.read(f));
    }

    @Test
    public void kmlLinesPointsAndTimedTracksConvert() {
        ConversionResult r = KmlToGpx.convert(in("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Document>"
                + "<Placemark><name>Ride</name><description>Sunday</description><gx:Track>"
                + "<when>2024-05-01T08:00:00Z</when><when>2024-05-01T08:01:00Z</when>"
                + "<gx:coord>7.0 45.0 400</gx:coord><gx:coord>7.01 45.01 410</gx:coord></gx:Track></Placemark>"
                + "<Placemark><name>Two lines</name><MultiGeometry>"
                + "<LineString><coordinates>8,46 8.1,46.1</coordinates></LineString>"
                + "<LineString><coordinates>9,47\n9.1,47.1 9.2,47.2</coordinates></LineString>"
                + "</MultiGeometry></Placemark>"
                + "<Placemark><name>Fuel</name><Point><coordinates>7.5,45.5</coordinates></Point></Placemark>"
                + "</Document></kml>"), "trip.kml");
        assertTrue(r.isSuccess());
        GpxFile f = r.file;
        // The name is the file name without its .kml extension.
        assertEquals("trip", f.getName());
        // The gx:Track and the MultiGeometry each become one track; the Point becomes a waypoint,
        // not a track.
        assertEquals(2, f.getTracks().size());
        GpxPoint second = f.getTracks().get(0).getSegments().get(0).get(1);
        assertEquals(45.01, second.getLat(), 1e-9);
        assertEquals(410.0, second.getEle(), 1e-9);
        // This is the second when value in epoch milliseconds, which shows that when values and
        // gx:coord values are paired by position.
        assertEquals(1714550460000L, second.getTime());
        assertEquals("Sunday", f.getTracks().get(0).getDescription());
        List<List<GpxPoint>> segs = f.getTracks().get(1).getSegments();
        // Each LineString of the MultiGeometry becomes its own segment; the newline inside the
        // second one's coordinates separates tuples just as a space does.
        assertEquals(2, segs.size());
        assertEquals(3, segs.get(1).size());
        assertEquals("Fuel", f.getWaypoints().get(0).getName());
    }

    @Test
    public void kmlFailuresAreTold() {
        // A file that holds only a NetworkLink gets its own failure, so the user can be told why
        // nothing was drawn.
        assertEquals(ConversionResult.Failure.NETWORK_LINK_ONLY, KmlToGpx.convert(in(
                "<kml><NetworkLink><Link><href>https://x.example/a.kml</href></Link></NetworkLink></kml>"),
                "a.kml").failure);
        // A well-formed file with no geometry is EMPTY, not MALFORMED.
        assertEquals(ConversionResult.Failure.EMPTY, KmlToGpx.convert(in("<kml><Document/></kml>"), "b.kml").failure);
        assertEquals(ConversionResult.Failure.MALFORMED,
                KmlToGpx.convert(in("<kml><Placemark><name>x</Placemark>"), "c.kml").failure);
    }

    @Test
    public void csvFindsItsColumnsSeparatorAndDecimalCommas() {
        // The leading BOM has to be stripped before the header is read. The semicolons in the
        // header pick ';' as the separator, but the quoted name keeps its ';'. The commas in 46,5
        // are decimal commas.
        ConversionResult r = CsvToGpx.convert(in("\ufeffName;Breite;Lange;Note\n"
                + "\"Hut; upper\";46,5;11,25;x\n\n;47,0;12,0;y\nbad;95;10;z\nshort;46\n"), "huts.csv");
        assertTrue(r.isSuccess());
        // Of five data lines only two count: the blank line, the row with latitude 95 (out of
        // range) and the row missing a longitude are skipped.
        assertEquals(2, r.file.getWaypoints().size());
        assertEquals("Hut; upper", r.file.getWaypoints().get(0).getName());
        assertEquals(11.25, r.file.getWaypoints().get(0).getLon(), 1e-9);
        assertEquals("unnamed rows are numbered by data line", "Waypoint 3", r.file.getWaypoints().get(1).getName());

        // A header with no coordinate columns gives EMPTY, as does input with no lines.
        assertEquals(ConversionResult.Failure.EMPTY, CsvToGpx.convert(in("name,city\nA,B\n"), "x.csv").failure);
        assertEquals(ConversionResult.Failure.EMPTY, CsvToGpx.convert(in(""), "y.csv").failure);
    }

    @Test
    public void tcxLapsBecomeSegmentsAndCoursePointsWaypoints() {
        // The %d fills the minute and %s the latitude, so each trackpoint is one minute after the
        // one before it.
        String tp = "<Trackpoint><Time>2024-05-01T08:0%d:00Z</Time><Position><LatitudeDegrees>%s</LatitudeDegrees>"
                + "<LongitudeDegrees>7.0</LongitudeDegrees></Position><AltitudeMeters>100</AltitudeMeters></Trackpoint>";
        ConversionResult r = TcxToGpx.convert(in("<TrainingCenterDatabase><Courses><Course><Name>Loop</Name>"
                + "<Lap>" + String.format(tp, 0, "45.0") + String.format(tp, 1, "45.1") + "</Lap>"
                + "<Lap>" + String.format(tp, 2, "45.2") + "</Lap>"
                + "<Lap>" + String.format(tp, 3, "45.3") + String.format(tp, 4, "45.4") + "</Lap>"
                + "<CoursePoint><Name>Water</Name><Position><LatitudeDegrees>45.05</LatitudeDegrees>"
                + "<LongitudeDegrees>7.0</LongitudeDegrees></Position><PointType>Water</PointType></CoursePoint>"
                + "</Course></Courses></TrainingCenterDatabase>"), "loop.tcx");
        assertTrue(r.isSuccess());
        assertEquals("Loop", r.file.getTracks().get(0).getName());
        List<List<GpxPoint>> segs = r.file.getTracks().get(0).getSegments();
        // The middle lap has one point and yields no segment, which leaves the first and last
        // laps.
        assertEquals("a one-point lap is dropped", 2, segs.size());
        // The second point of the last lap, minute 4, in epoch milliseconds.
        assertEquals(1714550640000L, segs.get(1).get(1).getTime());
        // Course points become waypoints named by their Name element.
        assertEquals("Water", r.file.getWaypoints().get(0).getName());
        assertEquals(ConversionResult.Failure.MALFORMED,
                TcxToGpx.convert(in("<TrainingCenterDatabase><Lap></Course>"), "bad.tcx").failure);
    }

    @Test
    public void fitCoursePointsBecomeWaypoints() {
        // Header, then a course_point definition (lat field 2, long field 3, name field 6) and one point.
        ByteBuffer b = ByteBuffer.allocate(14 + 15 + 17).order(ByteOrder.LITTLE_ENDIAN);
        // The buffer is a 14-byte header, a 15-byte definition and a 17-byte data record; the int
        // in the header is the size of the two records after it.
        b.put((byte) 14).put((byte) 0x10).putShort((short) 2100).putInt(15 + 17).put(".FIT".getBytes(StandardCharsets.US_ASCII)).putShort((short) 0);
        b.put((byte) 0x40).put((byte) 0).put((byte) 0).putShort((short) 32).put((byte) 3)
                .put(new byte[]{2, 4, (byte) 0x85, 3, 4, (byte) 0x85, 6, 8, 7});
        // Latitude 2^28 and longitude 2^25 are in semicircles (180/2^31 degrees each), which gives
        // 22.5 and 2.8125. The name field is padded with NULs to its 8 bytes.
        b.put((byte) 0).putInt(1 << 28).putInt(1 << 25).put("Water\0\0\0".getBytes(StandardCharsets.US_ASCII));
        ConversionResult r = FitToGpx.convert(new ByteArrayInputStream(b.array()), "course.fit");
        assertTrue(r.isSuccess());
        assertEquals("Water", r.file.getWaypoints().get(0).getName());
        assertEquals(22.5, r.file.getWaypoints().get(0).getLat(), 1e-9);
        assertEquals(2.8125, r.file.getWaypoints().get(0).getLon(), 1e-9);
    }

    @Test
    public void geoJsonNullNameFallsToTheNextKey() {
        ConversionResult r = GeoJsonToGpx.convert(in("{\"type\":\"Feature\",\"properties\":{\"name\":null,"
                + "\"title\":\"Fuel\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[7.0,45.0]}}"), "p.geojson");
        // A name key that is present but null is treated like a missing key, so the next key,
        // title, supplies the name.
        assertEquals("Fuel", r.file.getWaypoints().get(0).getName());
    }

    @Test
    public void fractionalSecondsAreReadAsFractions() {
        ConversionResult r = KmlToGpx.convert(in("<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\"><Placemark>"
                + "<gx:Track><when>2024-05-01T08:00:00.5Z</when><when>2024-05-01T08:01:00.123456Z</when>"
                + "<gx:coord>7.0 45.0 400</gx:coord><gx:coord>7.01 45.01 410</gx:coord></gx:Track></Placemark></kml>"),
                "t.kml");
        List<GpxPoint> seg = r.file.getTracks().get(0).getSegments().get(0);
        // .5 seconds adds 500 ms.
        assertEquals(1714550400500L, seg.get(0).getTime());
        // 0.123456 s becomes 123 ms, so digits finer than a millisecond do not survive.
        assertEquals(1714550460123L, seg.get(1).getTime());
    }

    private static InputStream in(String s) {
        // Every converter here reads a stream, so the text is handed over as UTF-8 bytes.
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
