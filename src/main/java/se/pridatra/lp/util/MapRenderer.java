/*
 * Owns one map tile image and draws route lines, turn markers, flags, destinations and traffic
 * points onto it with a Mercator projection. The constructor decodes the image bytes and places
 * the tile centre in map units from its column and row. It then stores the tile's geographic
 * bounds by unprojecting two opposite corners. refresh redraws only when the hash code of an input
 * changes, rebuilding from the kept bytes first so that overlays do not pile up. All drawing goes
 * through getGraphics, which lazily copies the decoded image into a mutable one.
 */
package se.pridatra.lp.util;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.gui.DestinationList;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;

public class MapRenderer implements Sortable
{
	private int imageWidth = 0;
	private int imageHeight = 0;
	public int sortKey = 0;
	
	private int originLat = 0;
	private int originLon = 0;
	
	public int tileX = 0;
	public int tileY = 0;
	public int centerX = 0;	// Mapunits
	public int centerY = 0;	// Mapunits
	private BoundingBox bounds = null;
	
	private int routeHash = 0;
	private int stopsHash = 0;
	private int itemsHash = 0;
	private int waypointHash = 0;
	private int zoneHash = 0;
	
	public Image image = null;
	private Graphics g = null;
	public int scale = 0;
	public boolean wrapAround = false;

	/**
	 * Kept so refresh can rebuild an image without overlays before drawing again.
	 */
	private byte[] imageBytes = null;

	public MapRenderer(int lat, int lon, int tx, int ty, int sc, boolean wrapAround, byte[] img)
	{
		this.originLat = lat;
		this.originLon = lon;
		
		this.tileX = tx;
		this.tileY = ty;
		this.scale = sc;
		this.wrapAround = wrapAround;
		try
		{
			// Any decode failure, including a null array, is rethrown as IllegalArgumentException
			// with the cause's text.
			this.image = Image.createImage(img,0,img.length);
			this.imageBytes = img;
			img = null;
		}
		catch( Exception ex )
		{
			throw new IllegalArgumentException( "Illegal map image:"+ ex.toString() );
		}
		
		this.imageWidth = this.image.getWidth();
		this.imageHeight = this.image.getHeight();
		
		// Column times width plus half a width: tile 3 of a 256-pixel image centres at 3*256 + 128
		// = 896.
		this.centerX = tx * this.imageWidth + this.imageWidth/2;
		this.centerY = ty * this.imageHeight + this.imageHeight/2;
		
		this.bounds = new BoundingBox();
		// The top-left and bottom-right pixels give opposite geographic corners. Together they
		// bound the tile, and drawRoute culls with that box.
		this.bounds.includePoint(this.unproject( 0, 0 ));
		this.bounds.includePoint(this.unproject( this.imageWidth, this.imageHeight ));
	}
	
	public int getHeight()
	{
		return this.imageHeight;
	}

	public int getWidth()
	{
		return this.imageWidth;
	}
	
	/**
	 * refresh and drawRoute dereference imageBytes and bounds, so the renderer cannot draw after
	 * this.
	 */
	public void release()
	{
		this.image = null;
		this.g = null;
		this.bounds = null;
		this.imageBytes = null;
	}
	
	public GeoPoint getOrigin()
	{
		return new GeoPoint(this.originLat, this.originLon);
	}
	
	public int compareBy( Object obj, int flag )
	{
		// Returns obj's sortKey minus this one's and ignores flag.
		return ((MapRenderer)obj).sortKey - this.sortKey;
	}

	public void refresh( Route route, int color, ResultGroup stops, DestinationList items, ResultGroup waypoints, TrafficReport zones )
	{
		// Hash codes are the only change test. If all five match the last draw, nothing is
		// redrawn, even when an object changed while keeping its hashCode.
		int hr = ((route == null)? 0 : route.hashCode());
		int hs = ((stops == null)? 0 : stops.hashCode());
		int hi = ((items == null)? 0 : items.hashCode());
		int hw = ((waypoints == null)? 0 : waypoints.hashCode());
		int hz = ((zones == null)? 0 : zones.hashCode());
		
		if( hr==this.routeHash && hs==this.stopsHash && hi==this.itemsHash && hw==this.waypointHash && hz==this.zoneHash )
		{
			return;
		}
		else
		{
			// g is non-null only after something was drawn, so here the image carries old
			// overlays. It is replaced by a fresh decode of imageBytes, and the next getGraphics
			// makes a new mutable copy.
			if( this.g != null )
			{
				// New graphics context needed
				this.image = null;
				this.g = null;
				
				this.image = Image.createImage( this.imageBytes, 0, this.imageBytes.length );
			}

			// The drawing order sets the layering. The route line goes first, then the waypoints
			// group, items, stops and zones. drawWaypoints' turn markers and flags go last, on
			// top.
			if( route!= null )
				this.drawRoute( route, color );
			this.routeHash = hr;
			
			if( waypoints != null )
				this.drawStops( waypoints );
			this.waypointHash = hw;
			
			if( items != null )
			    this.drawItems( items );
			this.itemsHash = hi;
			
			if( stops != null )
			    this.drawStops( stops );
			this.stopsHash = hs;
			
			if( zones != null )
			    this.drawZones( zones );
			this.zoneHash = hz;
			
			if( route != null )
				this.drawWaypoints( route );
		}
	}
	
	private Graphics getGraphics()
	{
		if( this.g == null )
		{
			Image target = this.image;
			
			// In MIDP, decoded images are immutable. So a blank mutable image of the same size is
			// created and the original is copied into it before anything is drawn.
			this.image = Image.createImage( target.getWidth(), target.getHeight() );
			this.g = this.image.getGraphics();
			this.g.drawImage( target, 0, 0, 0 );
			
			target = null;
		}
		return this.g;
	}
	
	private void drawRoute( Route r, int color )
	{
		ScreenPoint sp = new ScreenPoint();
		ScreenPoint prevPoint = new ScreenPoint();
		
		BoundingBox b = new BoundingBox();
		b.maxLat = this.bounds.maxLat;
		b.minLat = this.bounds.minLat;
		b.maxLon = this.bounds.maxLon;
		b.minLon = this.bounds.minLon;
		// The tile box is widened by 1000 metres so that nodes just off the tile still anchor
		// lines that cross it.
		b.expandByMeters(1000);
		
		int nodes = 0;
		for( int n=0; n< r.getNodeCount(); n++ )
		{
			RoutePoint pt = r.getNode(n);
			
			if( b.containsPoint( pt ) )
			{
				nodes++;
				this.projectPoint(pt, sp);
				// A line needs two accepted nodes. Nodes outside the box leave prevPoint
				// untouched, so the next line starts from the last accepted node.
				if( sp.isLineVisible(prevPoint) && nodes>1 )
				{
					Graphics g = this.getGraphics();
					g.setColor( color );
					MathUtil.drawThickLine( g, sp.x, sp.y, prevPoint.x, prevPoint.y );
				}
				
				// Swapping reuses the two ScreenPoint objects instead of allocating one per node.
				ScreenPoint tmp = sp;	// Swap
				sp = prevPoint;
				prevPoint = tmp;
			}
		}
	}
	
	private void drawWaypoints( Route r )
	{
		ScreenPoint sp = new ScreenPoint();
		
		if( r.traffic != null )
			this.drawZones(r.traffic);
		
		// Walks turns from the last down to 1, skipping 0, and marks only those with no
		// destination. Flags follow, and only the last visible segment gets false as the flag
		// argument.
		for( int n=r.getStepCount()-1; n>0; n-- )
		{
			RouteSegment gp = r.getTurn( n );
			if( gp.destination == null )
			{
				this.projectPoint( gp, sp );
				TurnInstruction.drawWaypoint( this.getGraphics(), sp );
			}
		}
		
		int spots = r.getVisibleCount();
		for( int n=spots-1; n>=0; n-- )
		{
			GeoPoint cd = r.getVisibleSegment(n);
			this.projectPoint( cd, sp );
			TurnInstruction.drawFlag( this.getGraphics(), sp, (n!=spots-1) );
		}
	}
	
	private void drawStops( ResultGroup stops )
	{
		ScreenPoint sp = new ScreenPoint();
		
		Hashtable recorded = new Hashtable();
		
		for( int n=0; n<stops.size(); n++ )
		{
			Destination de = stops.getItem(n);
			GeoPoint cd = de.position;
			if( cd != null )
			{
				this.projectPoint( cd, sp );
				if( sp.isVisible() )
				{
					// Stops at equal positions are stacked. The first is centred on the point, and
					// the k-th repeat is drawn 8 + k*(lineHeight-1) pixels below it.
					Integer count = (Integer)recorded.get(cd);
					int y = sp.y + 8;

					if( count==null )
					{
					    de.paint(this.getGraphics(), sp.x, sp.y, Graphics.VCENTER|Graphics.HCENTER);
						recorded.put( cd, new Integer(1) );
					}
					else
					{
						y += (count.intValue()) * (WidgetScreen.smallFont.lineHeight-1);
						de.paint(this.getGraphics(), sp.x, y, Graphics.VCENTER|Graphics.HCENTER);
						recorded.remove(cd);
						recorded.put(cd, new Integer( count.intValue()+1) );
					}
				}
			}
		}
	}
	

	private void drawItems( DestinationList items )
	{
		ScreenPoint sp = new ScreenPoint();

		for( int n=0; n<items.size(); n++ )
		{
			Destination de = items.getItem(n);
			GeoPoint cd = de.position;
			if( cd != null )
			{
				this.projectPoint( cd, sp );
				if( sp.isVisible() )
				{
				    de.paint(this.getGraphics(), sp.x, sp.y, Graphics.VCENTER|Graphics.HCENTER);
				}
			}
		}

	}
	
	private void drawZones( TrafficReport zones )
	{
		ScreenPoint sp = new ScreenPoint();
		
		for( int n=0; n<zones.getCount(); n++ )
		{
			TrafficMessage z = zones.messageAt(n);
			// Area messages are skipped. Each location of the other messages is painted if it
			// falls on the tile.
			if( z.isArea() )
				continue;
			
			GeoPoint[] locs = z.locations;
			for( int i=0; i<locs.length; i++)
			{
				this.projectPoint( locs[i], sp );
				if( sp.isVisible() )
					z.paint(this.getGraphics(), sp.x, sp.y, Graphics.VCENTER|Graphics.HCENTER);
			}
		}
	}
	
	
	// BEGIN: Projection
	
	private static double lnSeries( double base )
	{
		// base is doubled into (1, 2] and then halved to x in (0.5, 1], with pows net of that
		// halving. This gives ln(base) = ln(x) - pows·ln 2.
		if( !(base>0) ) return Double.NaN;

		double sum = 0.0;
		int pows = 0;
		
		while( base > 0 && base <= 1 )
		{
			base = base * 2.0;
			pows++;
		}
		
		double x = base/2.0;
		pows--;
		x = (x - 1) / (x + 1);
		
		double e = x;
		
		double xx = e*x;

		// Adds 25 odd-power terms of atanh(x), doubled below. With x in (-1/3, 0] the terms shrink
		// quickly.
		for( long i=1; i < 50; i+=2 )
		{
			sum += (e/i);
			e = e * xx;
		}
		
		double lnBase = sum * 2;  // 2 * (x + x^3/3 + x^5/5 + ...)
		
		// Subtract one log(2) per doubling step
		for( int i=0; i<pows; i++ )
			lnBase += -0.6931471805599453;

		return lnBase;
	}

	public static double ln( double base )
	{
		if( !(base > 0) )
		{
			return Double.NaN;
		}
		if( base == 1 )
		{
			return 0;
		}
		// Bases above 1 use ln(b) = -ln(1/b), so lnSeries only sees values in (0, 1).
		if( base > 1 )
		{
			return -lnSeries( 1.0 / base );
		}
		else
		{
			return lnSeries( base );
		}
	}
	
	public static double exp(double x) {
		if( x==0 ) return 1;
        double result = 1.0;
        long n = 1;
        boolean neg = x < 0.0;
        if (neg) x = -x;
        // A Taylor series up to x^48/48!. A negative x is computed as 1/exp(|x|), so the terms
        // never alternate in sign.
        double f = x / n;
        while (++n < 50L) {
            result += f;
            f = f * x / n;
        }
        if (neg) {
            result = 1.0 / result;
        }
        return result;
    }
	 
	private int toMapUnits( int v, int sc )
	{
		// The value is widened to long before multiplying so v*sc cannot overflow. For example,
		// lon 1800000 at scale 1000 gives 180.
		long l = v;
		l *= sc;		
		l /= 10000000L;

		return (int)l;
	}
	
	private int mercatorY( int v, int sc )
	{
		double rad = Math.toRadians(v / 100000.0f);
		// Mercator y = ln((1+sin φ)/cos φ), converted to degrees and scaled by sc/100. That
		// matches toMapUnits, which gives degrees*sc/100 for x.
		double pos = (1.0 + Math.sin(rad)) / Math.cos(rad);
		double y = Math.toDegrees(ln(pos));
		y *= sc;
		y /= 100.0;
		
		return (int)y;
	}

	private void projectPoint( GeoPoint pt, ScreenPoint sp )
	{
		sp.reset();
		
		int mapX = this.toMapUnits( pt.lon, this.scale );
		int mapY = this.mercatorY(pt.lat,this.scale );
		
		// Map units become tile pixels relative to the tile centre, with y flipped so that larger
		// map y lies higher on the tile.
		sp.setX( mapX - this.centerX + this.imageWidth/2, this.imageWidth, 16 );
		sp.setY( this.centerY - mapY + this.imageHeight/2, this.imageHeight, 16 );
	}
	
	private GeoPoint unproject( int x, int y )
	{
		int mapX = x + this.centerX - this.imageWidth/2;
		int mapY = this.centerY - y + this.imageHeight/2;
		
		// Inverse of projectPoint: x maps back to longitude, and y maps through lat =
		// 2·atan(exp(y)) - π/2.
		int lon = (int)(mapX*10000000L/this.scale);
		
		double val = exp( Math.toRadians(mapY) / (this.scale / 100.0f) );
		
		val = 2.0 * MathUtil.arcTan( (float)val ) - (Math.PI/2.0);
		
		int lat = (int)( 100000.0 * Math.toDegrees(val) );
		
		return new GeoPoint(lat, lon);
	}
}
