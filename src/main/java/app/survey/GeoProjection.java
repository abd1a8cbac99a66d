/*
 * Converts between latitude and longitude in degrees and plane x, y coordinates for 19 zones, each
 * set by an origin latitude and longitude in zoneOrigins. Both directions scale by the terms of
 * getSeriesCoefficients and build their own coefficient tables as polynomials in the constant
 * 0.0016792203946287445. toPlaneCoordinates maps latitude and longitude offset to an intermediate
 * (xi, eta) pair and adds a five-term sine and hyperbolic series. toGeographic subtracts a
 * matching series, then adds a six-term latitude correction. Every member is static, so calls
 * share no state beyond the fixed zone table.
 */
package app.survey;

import app.util.StringFormatter;

public abstract class GeoProjection {

    // Origin latitude and longitude of each of the 19 plane rectangular coordinate zones
    public static final double[][] zoneOrigins = {
        {33.0, 129.5}, {33.0, 131.0}, {36.0, 132.16666666666666}, {33.0, 133.5},
        {36.0, 134.33333333333334}, {36.0, 136.0}, {36.0, 137.16666666666666}, {36.0, 138.5},
        {36.0, 139.83333333333334}, {40.0, 140.83333333333334}, {44.0, 140.25}, {44.0, 142.25},
        {44.0, 144.25}, {26.0, 142.0}, {26.0, 127.5}, {26.0, 124.0},
        {26.0, 131.0}, {20.0, 136.0}, {26.0, 154.0}
    };

    /**
     * Entry 0 is a linear factor and entries 1 to 5 weight sin(2p·φ). Both converters take (s0·φ +
     * Σ s_p·sin 2pφ)·6366807.912604471 at the origin latitude φ, and use s0·6366807.912604471 as
     * their scale.
     */
    public static double[] getSeriesCoefficients() {
        double[] series = new double[6];
        double n = (1.0 * Math.pow(0.0016792203946287445, 2.0) / 4.0 + 1.0) + 
                   (Math.pow(0.0016792203946287445, 4.0) * 1.0 / 64.0);
        series[0] = n;
        series[1] = -1.5 * (0.0016792203946287445 - 
                (Math.pow(0.0016792203946287445, 3.0) * 1.0 / 8.0) - 
                (Math.pow(0.0016792203946287445, 5.0) * 1.0 / 64.0));
        series[2] = 0.9375 * 
                (Math.pow(0.0016792203946287445, 2.0) - 
                 (Math.pow(0.0016792203946287445, 4.0) / 4.0));
        series[3] = -0.7291666666666666 * 
                (Math.pow(0.0016792203946287445, 3.0) - 
                 (Math.pow(0.0016792203946287445, 5.0) * 0.3125));
        series[4] = Math.pow(0.0016792203946287445, 4.0) * 0.615234375;
        series[5] = Math.pow(0.0016792203946287445, 5.0) * -0.54140625;
        return series;
    }

    /**
     * Uses the log identity. The result is finite only for |value| < 1, infinite at ±1, and NaN
     * beyond, since Math.log of a negative number is NaN.
     */
    public static double atanh(double value) {
        return (Math.log(value + 1.0) - Math.log(1.0 - value)) / 2.0;
    }

    // Converts plane rectangular coordinates (x, y) of a zone to latitude and longitude in degrees
    public static CoordinateResult toGeographic(double x, double y, int zone) {
        // Any zone outside 1 to 19 becomes zone 1 instead of failing. Zones count from 1, so zone
        // 1 reads index 0, origin (33.0, 129.5).
        if (zone < 1 || zone > 19) {
            zone = 1;
        }
        
        double[] origin = zoneOrigins[zone - 1];
        double originLat = origin[0];
        double originLon = origin[1];

        double originLatRad = Math.toRadians(originLat);
        double originLonRad = Math.toRadians(originLon);
        
        double[] seriesCoeffs = getSeriesCoefficients();

        // Only indices 1 to 5 are read below; beta[0] is never used.
        double[] beta = new double[6];
        beta[0] = 0.0;
        double beta1Base = StringFormatter.subtractPowTerm(0.0016792203946287445, 2.0, 0.6666666666666666,
                0.0008396101973143723);
        beta[1] = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 0.158203125,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 0.002777777777777778,
                        Math.pow(0.0016792203946287445, 3.0) * 0.3854166666666667 + beta1Base));

        double beta2Start = Math.pow(0.0016792203946287445, 2.0) * 0.020833333333333332;
        double beta2Base = StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 0.3034722222222222,
                Math.pow(0.0016792203946287445, 3.0) * 0.06666666666666667 + beta2Start);
        beta[2] = Math.pow(0.0016792203946287445, 5.0) * 0.4380952380952381 + beta2Base;

        beta[3] = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 0.046651785714285715,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 0.04404761904761905,
                        Math.pow(0.0016792203946287445, 3.0) * 0.035416666666666666));

        beta[4] = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 0.021825396825396824,
                Math.pow(0.0016792203946287445, 4.0) * 0.02726314484126984);

        beta[5] = Math.pow(0.0016792203946287445, 5.0) * 0.02841641865079365;

        // delta[1] to delta[6] weight the sine terms that turn chi into the final latitude, using
        // powers of the constant up to the sixth.
        double[] delta = new double[7];
        delta[0] = 0.0;
        double term1 = StringFormatter.subtractPowTerm(0.0016792203946287445, 3.0, 2.0,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 2.0, 0.6666666666666666, 0.003358440789257489));
        double term2 = Math.pow(0.0016792203946287445, 4.0) * 2.577777777777778 + term1;
        delta[1] = StringFormatter.subtractPowTerm(0.0016792203946287445, 6.0, 4.228148148148148,
                Math.pow(0.0016792203946287445, 5.0) * 0.5777777777777777 + term2);

        double term3 = StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 5.044444444444444,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 3.0, 1.6,
                        Math.pow(0.0016792203946287445, 2.0) * 2.3333333333333335));
        double term4 = Math.pow(0.0016792203946287445, 5.0) * 8.584126984126984 + term3;
        delta[2] = Math.pow(0.0016792203946287445, 6.0) * 2.458201058201058 + term4;

        double term5 = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 12.019047619047619,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 3.8857142857142857,
                        Math.pow(0.0016792203946287445, 3.0) * 3.7333333333333334));
        delta[3] = Math.pow(0.0016792203946287445, 6.0) * 26.03668430335097 + term5;

        delta[4] = StringFormatter.subtractPowTerm(0.0016792203946287445, 6.0, 28.188500881834216,
                StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 9.485714285714286,
                        Math.pow(0.0016792203946287445, 4.0) * 6.792063492063492));

        delta[5] = StringFormatter.subtractPowTerm(0.0016792203946287445, 6.0, 23.22238255571589,
                Math.pow(0.0016792203946287445, 5.0) * 13.250793650793652);

        delta[6] = Math.pow(0.0016792203946287445, 6.0) * 27.011268237934903;

        // meridianScale equals the scale A in toPlaneCoordinates, so dividing by it undoes that
        // method's final multiplication.
        double meridianScale = seriesCoeffs[0] * 6366807.912604471;
        double seriesSum = 0.0;
        for (int p = 1; p < 6; p++) {
            double coeff = seriesCoeffs[p];
            seriesSum += Math.sin(originLatRad * 2.0 * p) * coeff;
        }

        // x counts from the zone's origin latitude, so the origin's own x value is added back
        // before scaling; an input of (0, 0) gives eta = 0.
        double xi = ((seriesCoeffs[0] * originLatRad + seriesSum) * 6366807.912604471 + x) / meridianScale;
        double eta = y / meridianScale;

        double xiCorrection = 0.0;
        double etaCorrection = 0.0;

        // Removes the series that toPlaneCoordinates adds, with beta in place of alpha. When eta
        // is 0 every sinh is 0, so etaCorrection stays 0.
        for (int p = 1; p < 6; p++) {
            double angle = xi * 2.0 * p;
            double hyperbolicArg = eta * 2.0 * p;
            xiCorrection += Math.cosh(hyperbolicArg) * Math.sin(angle) * beta[p];
            etaCorrection += Math.sinh(hyperbolicArg) * Math.cos(angle) * beta[p];
        }

        double pi = xi - xiCorrection;
        double delta1 = eta - etaCorrection;

        // cosh is never below 1, so the asin argument stays within [−1, 1] for finite input.
        double chi = Math.asin(Math.sin(pi) / Math.cosh(delta1));
        
        double latCorrection = 0.0;
        for (int p = 1; p < 7; p++) {
            latCorrection += Math.sin(chi * 2.0 * p) * delta[p];
        }

        double resultPhi = chi + latCorrection;
        // Math.atan yields only −90° to 90°, which bounds the longitude offset from the zone
        // origin. delta1 = 0 gives omega = 0, the origin longitude.
        double omega = Math.atan(Math.sinh(delta1) / Math.cos(pi));
        double resultLambda = omega + originLonRad;

        double latDec = Math.toDegrees(resultPhi);
        double lonDec = Math.toDegrees(resultLambda);

        CoordinateResult result = new CoordinateResult();
        result.latitude = latDec;
        result.longitude = lonDec;

        return result;
    }

    // Converts latitude and longitude in degrees to plane rectangular coordinates {x, y} of a zone
    public static double[] toPlaneCoordinates(double latitude, double longitude, int zone) {
        // Same fallback to zone 1 as toGeographic.
        if (zone < 1 || zone > 19) {
            zone = 1;
        }
        
        double[] zoneOrig = zoneOrigins[zone - 1];
        double origLat = zoneOrig[0];
        double origLon = zoneOrig[1];

        double latRad = Math.toRadians(latitude);
        double lonRad = Math.toRadians(longitude);
        double origLatRad = Math.toRadians(origLat);
        double origLonRad = Math.toRadians(origLon);

        double[] gammaParams = getSeriesCoefficients();

        // Forward-series weights; only indices 1 to 5 are read.
        double[] alphaParams = new double[6];
        alphaParams[0] = 0.0;
        double alpha1Base = StringFormatter.subtractPowTerm(0.0016792203946287445, 2.0, 0.6666666666666666,
                0.0008396101973143723);
        double alpha1Sum = Math.pow(0.0016792203946287445, 3.0) * 0.3125 + alpha1Base;
        alphaParams[1] = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 0.4409722222222222,
                Math.pow(0.0016792203946287445, 4.0) * 0.22777777777777777 + alpha1Sum);

        double alpha2Base = StringFormatter.subtractPowTerm(0.0016792203946287445, 3.0, 0.6,
                Math.pow(0.0016792203946287445, 2.0) * 0.2708333333333333);
        double alpha2Sum = Math.pow(0.0016792203946287445, 4.0) * 0.38680555555555557 + alpha2Base;
        alphaParams[2] = Math.pow(0.0016792203946287445, 5.0) * 0.44603174603174606 + alpha2Sum;

        double alpha3Base = StringFormatter.subtractPowTerm(0.0016792203946287445, 4.0, 0.7357142857142858,
                Math.pow(0.0016792203946287445, 3.0) * 0.25416666666666665);
        alphaParams[3] = Math.pow(0.0016792203946287445, 5.0) * 0.5603050595238095 + alpha3Base;

        alphaParams[4] = StringFormatter.subtractPowTerm(0.0016792203946287445, 5.0, 1.0654761904761905,
                Math.pow(0.0016792203946287445, 4.0) * 0.30729786706349205);

        alphaParams[5] = Math.pow(0.0016792203946287445, 5.0) * 0.4306671626984127;

        // A scales (xi, eta) to output units. X0 is the x value of the origin latitude, subtracted
        // at the end so x is 0 at the zone origin.
        double A = gammaParams[0] * 6366807.912604471;
        double sumGamma = 0.0;
        for (int m = 1; m < 6; m++) {
            double coeff = gammaParams[m];
            sumGamma += Math.sin(origLatRad * 2.0 * m) * coeff;
        }
        double X0 = (gammaParams[0] * origLatRad + sumGamma) * 6366807.912604471;

        // l is the offset from the zone's origin longitude; sinL carries its sign into eta and so
        // into y.
        double l = lonRad - origLonRad;
        double cosL = Math.cos(l);
        double sinL = Math.sin(l);

        // tq is sinh of atanh(sin φ) minus the factor
        // 2·sqrt(0.0016792203946287445)/1.0016792203946288 times atanh of sin φ scaled by that
        // same factor. At φ = 0 both atanh terms are 0, so tq = 0.
        double tPrime = Math.sin(latRad);
        double tPrimePrime = atanh(tPrime);
        
        double esArg = tPrime * (2.0 * Math.sqrt(0.0016792203946287445) / 1.0016792203946288);
        double eTanh = atanh(esArg);
        
        double eTanhTerm = eTanh * (2.0 * Math.sqrt(0.0016792203946287445) / 1.0016792203946288);
        double tq = Math.sinh(tPrimePrime - eTanhTerm);

        double tSqrt = Math.sqrt(tq * tq + 1.0);

        // Math.atan with cosL in the denominator needs the longitude offset within ±90°. At
        // exactly 90° the division is by zero.
        double xi = Math.atan(tq / cosL);
        // tSqrt is at least 1, so |sinL / tSqrt| ≤ 1. It equals 1, making eta infinite, only when
        // tq = 0 and l is ±90°.
        double eta = atanh(sinL / tSqrt);

        double[] results = {0.0, 0.0};

        // results[0] and results[1] collect the xi and eta corrections for p = 1 to 5.
        for (int p = 1; p < 6; p++) {
            double cosh2p = Math.cosh(eta * 2.0 * p);
            double sinh2p = Math.sinh(eta * 2.0 * p);
            double sin2p = Math.sin(xi * 2.0 * p);
            double cos2p = Math.cos(xi * 2.0 * p);

            results[0] += cosh2p * sin2p * alphaParams[p];
            results[1] += sinh2p * cos2p * alphaParams[p];
        }

        double xi2 = results[0] + xi;
        double eta2 = results[1] + eta;
        
        // Worked case: at the zone origin l = 0, so sinL = 0 and eta = 0. Every sinh term is then
        // 0, and y = 0.
        double xiSum = A * xi2 - X0;
        double etaSum = A * eta2;

        double[] finalResults = {xiSum, etaSum};
        return finalResults;
    }
}
