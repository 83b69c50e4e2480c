/*
 * Signed fixed-point arithmetic on long values with 24 fraction bits, so a raw 1<<24 means 1.0.
 * Multiply and divide strip the signs and shift both operands down until intermediate products fit
 * in 63 bits. The square root, asin, atan and atan2 are built on those two and on abs and max.
 * Overflow, division by zero and out-of-domain input surface as ArithmeticException.
 */
package se.pridatra.lp.util;

/* Fixed-point arithmetic with 24 fraction bits.
 */
public abstract class FixedMath {
	private static int 		FRACTION_BITS 	= 24;
	private static long 	ONE			= (1L<<FRACTION_BITS);
	private static long		FRACTION_MASK	= ONE - 1;
	
	private static long		ZERO		= 0;
	
	private static long     PI_RAW      	= 52707178;
	public static long		PI			= PI_RAW;

	public static long roundToInt(long value)
	{
		// Adding 0.5 away from zero first and then dividing, which truncates toward zero, rounds
		// half away from zero for either sign.
		long r = roundToDecimals(value,0);
		// With 0 decimals, roundToDecimals adds 5/10 = 0.5. A raw 2.5 becomes 3.0 and divides to
		// 3, while -2.5 becomes -3.0 and divides to -3.
		return r / ONE;
	}
	
	public static long fromInt(long in)
	{
		return (in << FRACTION_BITS);
	}
	
	public static long max( long n, long m )
	{
		if( n>=m ) return n;
		return m;
	}

	public static long roundToDecimals(long n, int decimals)
	{
		// tenExp starts at 10, so d decimals give half = 5/10^(d+1): 0.5 for d=0 and 0.05 for d=1.
		// The value is only offset by that half and still carries its lower digits.
		long tenExp = 10;
		for(int i = 0; i < decimals; i++) {
			tenExp *= 10;
		}
		long half = divide(fromInt(5), fromInt(tenExp));
		if (n < 0) half = -half;
		return n + half;
	}
	
	public static long multiply( long n, long m)
	{
		boolean resultNegative	= false;
		int fractionBits		= FixedMath.FRACTION_BITS;
		long fractionMask		= FixedMath.FRACTION_MASK;
		
		// When an operand has no fraction bits, its integer value times the other raw value is
		// already correctly scaled, and checkedProduct checks that product for overflow.
		if ((n & fractionMask)==0) return checkedProduct( n >> fractionBits, m );
		if ((m & fractionMask)==0) return checkedProduct( n, m >> fractionBits );
		
		if(n<0 && m>0 || n>0 && m<0)
		{
			// exactly one operand is negative
			resultNegative = true;
		}
		
		if(n<0) n=-n;
		if(m<0) m=-m;
		
		// Each pass halves both magnitudes and drops one fraction bit until both are below
		// 2^(63-fractionBits), keeping the partial products in range. The shift after the sum
		// restores the scale but not the lost low bits.
		while(	max(n,m) >= (1L<<(63-fractionBits)) )
		{
			 n>>=1;
			 m>>=1;
			 fractionMask>>=1;
			 fractionBits-=1;
		}
		
		// Each operand is split into integer and fraction parts and four partial products are
		// summed. For 1.5 × 2.5 that gives 2.0 + 0.25 + 0.5 + 1.0 = 3.75.
		long result = (	((n>>fractionBits) * (m>>fractionBits))			<<fractionBits	) +
								( ((n &fractionMask) * (m&fractionMask))		>>fractionBits	) +
								( ((n &~fractionMask) * (m&fractionMask))	>>fractionBits	) +
								( ((n &fractionMask) * (m&~fractionMask))	>>fractionBits	) 
								;
		
		result<<=(FixedMath.FRACTION_BITS-fractionBits);
		
		// Both operands were made non-negative, so a negative sum can only come from wraparound.
		if(result<0) throw new ArithmeticException("Overflow");
		
		return ((resultNegative)?-result:result);
	}
	
	private static long checkedProduct( long n, long m )
	{
		long result = n * m;
		// If n*m wrapped, dividing back by n no longer gives m.
		if (n != 0 && result / n != m) throw new ArithmeticException("Overflow");
		return result;
	}
	
	public static long divide( long n, long m)
	{
		int fractionBits = FixedMath.FRACTION_BITS;
		
		boolean resultNegative = false;

		if(m==ONE) return n;
		
		// An integer-valued divisor divides the raw value directly, truncating toward zero. A zero
		// divisor also takes this path and raises Java's division-by-zero ArithmeticException.
		if( (m&FRACTION_MASK)==0 ) return (n / (m>>fractionBits));

		if(n<0 && m>0 || n>0 && m<0)
		{
			// exactly one operand is negative
			resultNegative = true;
		}
		if(n<0) n=-n;
		if(m<0) m=-m;
		
		// Scaling keeps n<<fractionBits from overflowing. For 1.0 / 0.5 no scaling is needed:
		// (2^24<<24)/2^23 = 2^25, which is 2.0.
		while( max(n,m)>=(1L<<(63-fractionBits)) ) {
			n=n>>1;
			m=m>>1;
			fractionBits -= 1;
		}
		
		long result =(((n<<fractionBits) / m) << (FixedMath.FRACTION_BITS-fractionBits));
		return (resultNegative)?-result : result;
	}
	
	public static long abs(long x)
	{
		if(x<0) return -x;
		return x;
	}

	public static long sqrtIterative(long l, int iterations )			// Heron's method
	{
		if( l<0 ) throw new ArithmeticException("Bad Input");
		if( l==0 ) return 0;
		
		// Starting from (l+1)/2, each Heron step averages x and l/x. For l = 4.0 the guesses run
		// 2.5, 2.05, about 2.0006, and then converge on 2.0.
		long x0 = (l+ONE)>>1;
		
		for(int i=0; i<iterations;i++){
			x0 = (x0 + divide(l,x0) ) >>1;
		}
		
		if( x0<0 ) throw new ArithmeticException("Overflow");
		return x0;
	}

	public static long sqrt(long l)
	{
		// Runs one Heron step per fraction bit, 24 in all.
		return sqrtIterative( l, FRACTION_BITS );
	}

	// pi/2 minus the polynomial approximation of acos, i.e. asin
	public static long asin( long theta )
	{
		if(abs(theta)>ONE) throw new ArithmeticException("Bad Input");
		
		boolean negative = (theta<0);
		// Uses asin(-x) = -asin(x): the work is done on |theta| and the sign is restored at the
		// end.
		theta = abs(theta);
		
		long half_pi = (PI>>1);
		
		long rt = sqrt( ONE - theta );
		
		long p2 = (145103>>ZERO);
		long p3 = (-599880>>ZERO);
		long p4 = (1420468>>ZERO);
		long p5 = (-3592413>>ZERO);
		long p6 = (26353447>>ZERO);
		
		// Horner form: innermost first, with four multiplies by theta.
		long poly =
		p6 + multiply(theta, 
		p5 + multiply(theta,
		p4 + multiply(theta,
		p3 + multiply(theta,
		p2))));

		long result = half_pi	- multiply( rt, poly );

		return (negative) ? -result : result;
	}

	public static long atan( long x )
	{
		// atan(x) = asin(x/sqrt(1+x²)). A large x can make multiply(x,x) overflow and throw.
		return asin( divide(x,sqrt(ONE+multiply(x,x))) ) ;
	}
	
	public static long atan2( long y , long x )
	{
		long theta = 0;
		if(x>0) {
			theta = atan( divide(y,x) );
		}else if(x<0) {
			// For x<0 the angle from atan(|y/x|) is mirrored about ±PI. It becomes PI - angle for
			// y >= 0 and -PI + angle for y < 0.
			long offset = (y>=0)?PI:-PI;
			long angle = atan( abs(divide(y,x)) );
			theta = (y>=0) ? offset - angle : offset + angle;
		}else {
			if(x==0 && y==0) throw new ArithmeticException("Bad Input");
			theta = ((y>=0)?PI:-PI)>>1;
		}
		return theta;
	}
}
