/*
 * Computes peaks, band totals and weighted sums from a spectrum delivered as scaled integers,
 * where array index i holds the reading for wavelength i + startIndex nm. Each computation starts
 * by rescaling the readings through divideSpecPer. The get* and eGet* band methods then build
 * wavelength-weighted running totals from 351 nm with getSumArray and take the difference of two
 * entries in bandTotal. The calculate*Direct methods instead loop over the band directly with a
 * factor close to 1/DIVISOR. The get* family stops at 780 nm and the eGet* family at 1050 nm,
 * calculateCustomPfd and its variants take arbitrary inclusive bands checked against given limits,
 * and verifyCalculationConsistency prints both paths side by side.
 */
package com.example.par.utils.algo;

public class Xpar_Algo {


    /**
     * Constant per-nanometre weight table. calChl reads chl_param[k] as the weight for 401+k nm,
     * so a table passed there must supply at least 300 entries.
     */
    public final static float[] CHLOROPHYLL_A = {0.6200643f,0.6411656f,0.66096777f,0.68216276f,0.7019697f,0.7186832f,0.7342463f,0.74794227f,0.756554f,0.76239383f,0.7665113f,0.7679858f,0.7657892f,0.761607f,0.75612235f,0.75081724f,0.74729127f,0.7455788f,0.7474809f,0.75419307f,0.7660451f,0.78461516f,0.80639607f,0.8332981f,0.8629565f,0.8949602f,0.924941f,0.9534752f,0.9778792f,0.99458313f,1.0008322f,0.9956333f,0.9764812f,0.94348204f,0.8968278f,0.83904076f,0.7699455f,0.69433284f,0.61766565f,0.5434181f,0.4677996f,0.39808044f,0.33533087f,0.27853125f,0.23004957f,0.18652983f,0.14891262f,0.11787145f,0.09849059f,0.08319947f,0.06886775f,0.056946244f,0.0472547f,0.03977667f,0.033455543f,0.02755111f,0.024002645f,0.021560794f,0.020033f,0.018295988f,0.016640143f,0.016060043f,0.014253092f,0.012294626f,0.012460798f,0.012694733f,0.011758855f,0.010686136f,0.010968805f,0.011454266f,0.012217637f,0.011846318f,0.011337276f,0.011658109f,0.011514487f,0.010763812f,0.011140922f,0.011697478f,0.012484854f,0.01311082f,0.012532378f,0.012351644f,0.012439508f,0.013080242f,0.014631089f,0.01511338f,0.015588474f,0.01661643f,0.017315073f,0.017594246f,0.017767237f,0.017480465f,0.018563198f,0.019289806f,0.01897621f,0.018752111f,0.018801933f,0.019477226f,0.020221006f,0.020697095f,0.020352576f,0.020069951f,0.019999616f,0.019388603f,0.019927802f,0.020196157f,0.019852955f,0.020228427f,0.02056902f,0.021656962f,0.021632f,0.021369327f,0.02207207f,0.022486392f,0.022103565f,0.023331584f,0.024477089f,0.026110109f,0.02711613f,0.027755016f,0.028426742f,0.029767008f,0.031697232f,0.03214921f,0.032471716f,0.03329513f,0.03480366f,0.03543549f,0.036302377f,0.03694575f,0.03771043f,0.038394365f,0.038582284f,0.0382564f,0.03849984f,0.0384923f,0.038737517f,0.03860595f,0.03897638f,0.038375314f,0.037599016f,0.037729446f,0.037048116f,0.036661845f,0.03624998f,0.03623087f,0.036545556f,0.03593483f,0.035588723f,0.036799412f,0.03592151f,0.03570443f,0.03660384f,0.037972968f,0.039347775f,0.040705252f,0.042150613f,0.043365445f,0.046275344f,0.049110327f,0.051855326f,0.0542069f,0.056178913f,0.059275206f,0.061913066f,0.065643586f,0.06855948f,0.07129305f,0.07448268f,0.07662743f,0.07985469f,0.08240736f,0.08404589f,0.08648176f,0.08869909f,0.09017587f,0.091048926f,0.09276401f,0.09403798f,0.09441649f,0.095603f,0.095637806f,0.09535191f,0.09476656f,0.09337405f,0.09157513f,0.08978428f,0.088464916f,0.08750236f,0.0857015f,0.08464293f,0.08399898f,0.084231704f,0.08495328f,0.085992575f,0.08918432f,0.09257186f,0.096223325f,0.09949291f,0.104706496f,0.11025676f,0.115658835f,0.120952494f,0.12615165f,0.13159657f,0.13678618f,0.14315262f,0.1482973f,0.15200435f,0.1554847f,0.15861994f,0.16210733f,0.16460936f,0.16639595f,0.16754192f,0.16875455f,0.16938765f,0.16903736f,0.1680067f,0.16635278f,0.16459656f,0.16263896f,0.15912086f,0.15506913f,0.15123096f,0.1473035f,0.14252362f,0.13661106f,0.13264517f,0.12872805f,0.12417993f,0.12137762f,0.11953866f,0.11712301f,0.115140475f,0.115175925f,0.11611315f,0.1180225f,0.121542655f,0.12720422f,0.13317335f,0.14011186f,0.15001146f,0.16226517f,0.1773897f,0.19563565f,0.21645083f,0.24219066f,0.27312f,0.30766782f,0.34926793f,0.39372072f,0.44305202f,0.4967469f,0.5522486f,0.6104729f,0.665151f,0.7176862f,0.76642525f,0.8069242f,0.8381956f,0.85766506f,0.8651267f,0.8592949f,0.83982784f,0.80956155f,0.76692986f,0.71589714f,0.65935266f,0.5998971f,0.52851045f,0.46118665f,0.4100367f,0.3618954f,0.31122535f,0.26390606f,0.22269782f,0.18571544f,0.15508239f,0.1269283f,0.10421667f,0.085157976f,0.07059886f,0.05960987f,0.04818017f,0.039358146f,0.03276871f,0.027462725f,0.02315718f,0.019278258f,0.016111355f,0.014339954f,0.012772932f,0.011486421f,0.010044232f,0.007773799f,0.005548089f, 0.005225633f,0.005986686f,0.005785684f};
    /**
     * Second weight table in the same layout. Its last five entries are zero, so the wavelengths
     * they line up with add nothing when it is used as weights.
     */
    public final static float[] CHLOROPHYLL_B = {0.100708365f,0.103143536f,0.10447308f,0.10656526f,0.109407715f,0.11262631f,0.11589304f,0.11975477f,0.122799546f,0.1263434f,0.1317375f,0.13763024f,0.14306183f,0.15028267f,0.16116261f,0.17331783f,0.1838663f,0.19382462f,0.2071383f,0.22213963f,0.23823081f,0.25582653f,0.2725871f,0.28921315f,0.3051959f,0.32121694f,0.33518738f,0.3478423f,0.35933787f,0.36957058f,0.37728518f,0.38383538f,0.3895669f,0.39352417f,0.39639986f,0.39941323f,0.40224695f,0.40746823f,0.41425523f,0.42318645f,0.436752f,0.4541045f,0.47603837f,0.5033924f,0.53442633f,0.57257074f,0.6196217f,0.66999567f,0.7115583f,0.7520818f,0.79974467f,0.8461474f,0.88844377f,0.92719674f,0.95861185f,0.98158664f,0.995972f,1.0002267f,0.9947563f,0.98002344f,0.9561549f,0.9238421f,0.8851528f,0.8413691f,0.79679424f,0.7491165f,0.69743496f,0.64547336f,0.5948683f,0.5442669f,0.49641708f,0.44884497f,0.4038681f,0.36261612f,0.32372138f,0.28813127f,0.25579232f,0.2263955f,0.19645707f,0.17142932f,0.153237f,0.13729355f,0.12130227f,0.106818385f,0.094974555f,0.08441319f,0.075421184f,0.06755795f,0.060064916f,0.05404734f,0.049223736f,0.0446753f,0.041131858f,0.03815922f,0.03544486f,0.03294576f,0.030959442f,0.029164545f,0.027969701f,0.027113996f,0.025929326f,0.025218496f,0.02462157f,0.023501618f,0.023522854f,0.023209374f,0.022213371f,0.022047572f,0.02181155f,0.021994544f,0.021794757f,0.021135615f,0.021063656f,0.0211543f,0.020934025f,0.021453299f,0.021281168f,0.02106633f,0.021857778f,0.021869859f,0.022117307f,0.023146901f,0.02423026f,0.024999859f,0.025162889f,0.025451325f,0.026527083f,0.027976936f,0.029149845f,0.030231498f,0.030883223f,0.032032687f,0.033361267f,0.033990975f,0.034961794f,0.0356433f,0.03631457f,0.037076145f,0.038367327f,0.038849495f,0.03931656f,0.04014925f,0.040547468f,0.041078318f,0.04218638f,0.041873537f,0.04167032f,0.0415605f,0.04182296f,0.042622387f,0.042312954f,0.041756377f,0.042415347f,0.0430725f,0.04284752f,0.043090742f,0.04347993f,0.0436312f,0.044506446f,0.04537368f,0.046125606f,0.046717733f,0.047413934f,0.048228562f,0.048856832f,0.049331274f,0.049259502f,0.049637917f,0.050770257f,0.051340375f,0.05169225f,0.051688526f,0.051209588f,0.05160152f,0.052498482f,0.05312656f,0.054227356f,0.055377413f,0.056132544f,0.0571496f,0.058495827f,0.05969699f,0.061316267f,0.063565284f,0.06598454f,0.06743948f,0.069163054f,0.071901746f,0.07415179f,0.07540423f,0.076878436f,0.07817648f,0.07946511f,0.08005979f,0.08020253f,0.08107798f,0.08126059f,0.08070406f,0.07980093f,0.07959827f,0.078712754f,0.07662168f,0.07439084f,0.072875485f,0.071016714f,0.069645874f,0.06835129f,0.06669325f,0.0658834f,0.06537722f,0.065168545f,0.06498453f,0.06473493f,0.06475988f,0.06475048f,0.06510259f,0.065237425f,0.064837866f,0.06472114f,0.065036856f,0.06581014f,0.0671648f,0.06855115f,0.070885286f,0.07430507f,0.078429185f,0.08347305f,0.089101285f,0.09638917f,0.10477363f,0.11467336f,0.12649424f,0.14062445f,0.15647596f,0.17428987f,0.1940225f,0.21413814f,0.23580858f,0.2600767f,0.28593564f,0.30458307f,0.3186809f,0.3331504f,0.34526756f,0.35231096f,0.35496777f,0.35234112f,0.34438702f,0.33212772f,0.3155393f,0.29657286f,0.274761f,0.25102997f,0.22679628f,0.20365046f,0.18015361f,0.15864943f,0.13985603f,0.121815056f,0.10585028f,0.09201459f,0.07933299f,0.06825148f,0.058437366f,0.049992003f,0.042878687f,0.036051456f,0.030734718f,0.02654564f,0.022663763f,0.019071551f,0.016069913f,0.013446352f,0.01218521f,0.010627475f,0.008327811f,0.007618943f,0.006681516f,0.005986222f,0.005041474f,0.004266319f,0.003680429f,0.003176328f,0.002574762f,0.001823584f,0.001487627f,0.001174555f,0.000772911f,0.000935925f,0.000956696f,0.001043214f,0.000473508f,0.000185153f,0.000477212f,0.0000149f,0.00000f, 0.00000f, 0.00000f, 0.00000f, 0.00000f};

    /**
     * Rescales fixed-point readings: dec is the number of decimal places, e.g. dec=2 turns 12345
     * into 123.45, and dec=0 keeps the values. A negative dec multiplies instead, since 10^-1 is
     * 0.1. Results go into a new array of the same length, so the caller's input is left
     * unchanged.
     */
    public static float[] divideSpecPer(int[] val,int dec) {
        float div = (float) Math.pow(10,dec);
        float[] spectrum=new float[val.length];
        for(int i=0;i<val.length;i++) {
            spectrum[i] = val[i] / div;
        }
        return spectrum;
    }

    /**
     * Builds 700 running totals of reading times wavelength, where entry i covers 351..351+i nm
     * and startIndex is the array index holding 351 nm. Example: sumArray[1] =
     * spectrum[startIndex]*351 + spectrum[startIndex+1]*352. The input must hold at least
     * startIndex+700 entries, whatever band the caller later reads, or an
     * ArrayIndexOutOfBoundsException follows.
     */
    public static float[] getSumArray(float[] spectrum,int startIndex){
        float[] sumArray = new  float[700];
        // Seeds entry 0 so the loop can add each new term onto its predecessor.
        sumArray[0]=spectrum[startIndex]*351;
        for(int i=1;i<700;i++){
            // Entry i is weighted by 351+i, matching the index-to-wavelength offset used by the
            // direct methods.
            sumArray[i]=sumArray[i-1]+spectrum[i+startIndex]*(i+351);
        }
        return sumArray;
    }









    /**
     * Finds the largest rescaled reading between 351 and 780 nm and returns its value. Strict
     * comparison keeps the first wavelength on ties. Because res starts at -1, if every reading in
     * the band is -1 or lower the method returns -1 and reports wavelength 0.
     */
    public static float getPeak(int[] val,int dec,int startIndex,int speed,int[] maxPeak) {
        float[] spectrum = divideSpecPer(val,dec);
        float res = -1.0f;
        int peak = 0;
        // Index of 351 nm; index i maps to wavelength i + startIndex.
        int start = 351-startIndex;
        int end = 781-startIndex;
        for (int i = start; i < end; i++) {
            if (spectrum[i] > res) {
                // 351 + i - start simplifies to i + startIndex, e.g. startIndex=300 and i=151 give
                // start=51 and 451 nm.
                peak = 351 + i - start;
                res = spectrum[i];
            }
        }
        // Out-parameter: a caller wanting the wavelength passes a one-element array, while null or
        // empty simply skips the write.
        if (maxPeak != null && maxPeak.length > 0) {
            maxPeak[0] = peak;
        }
        return res;
    }

    /**
     * Unweighted sum of readings from 401 to 700 nm (300 samples), scaled by 0.1. It needs at
     * least 701-startIndex readings.
     */
    public static float getPar(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = divideSpecPer(val,dec);
        float res=0;
        int start = 401-startIndex;
        int end = 701-startIndex;
        for (int i = start; i < end; i++) {
            res+=spectrum[i];
        }
        return 0.1f * res;
    }

    /**
     * Wavelength-weighted total over 401..700 nm: prefix entry 349 (up to 700 nm) minus entry 49
     * (up to 400 nm), divided by DIVISOR. Although only this band is read, getSumArray still
     * requires 1051-startIndex readings.
     */
    public static float getPpfd(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,349,49);
    }

    /**
     * Entries 349 and 249 bound 601..700 nm.
     */
    public static float getPfdR(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,349,249);
    }

    /**
     * Entries 249 and 149 bound 501..600 nm.
     */
    public static float getPfdG(int[] val,int dec,int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,249,149);
    }

    /**
     * 401..500 nm. The R, G and B bands together make up getPpfd's band with no overlap.
     */
    public static float getPfdB(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,149,49);
    }

    /**
     * 701..780 nm.
     */
    public static float getPfdFr(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,429,349);
    }

    /**
     * 351..780 nm, the same range getPeak scans.
     */
    public static float getPfd(int[] val,int dec,int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,429,-1);
    }

    /**
     * 351..400 nm: prefix entry 49 alone, since y=-1 subtracts nothing.
     */
    public static float getPfdUv(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,49,-1);
    }

    /**
     * Same search as getPeak but over 351..1050 nm, so it needs 1051-startIndex readings.
     */
    public static float eGetPeak(int[] val,int dec,int startIndex,int speed,int[] maxPeak) {
        float[] spectrum = divideSpecPer(val,dec);
        float res = -1.0f;
        int peak = 0;
        int start = 351-startIndex;
        int end = 1051-startIndex;
        for (int i = start; i < end; i++) {
            if (spectrum[i] > res) {
                peak = 351 + i - start;
                res = spectrum[i];
            }
        }
        if (maxPeak != null && maxPeak.length > 0) {
            maxPeak[0] = peak;
        }
        return res;
    }

    /**
     * 401..750 nm, 350 samples, times 0.1.
     */
    public static float eGetPar(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = divideSpecPer(val,dec);
        float res=0;
        int start = 401-startIndex;
        int end = 751-startIndex;
        for (int i = start; i < end; i++) {
            res+=spectrum[i];
        }
        return 0.1f * res;
    }

    /**
     * Entries 399 and 49 give 401..750 nm, the band also summed by eGetPar and
     * calculateEppfdDirect.
     */
    public static float eGetPpfd(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,399,49);
    }

    /**
     * Same band and result as getPfdR. The R, G and B bands are identical in both families.
     */
    public static float eGetPfdR(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,349,249);
    }

    public static float eGetPfdG(int[] val,int dec,int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,249,149);
    }

    public static float eGetPfdB(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,149,49);
    }

    /**
     * 701..1050 nm.
     */
    public static float eGetPfdFr(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,699,349);
    }

    /**
     * 351..1050 nm, the last entry of the 700-entry prefix.
     */
    public static float eGetPfd(int[] val,int dec,int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,699,-1);
    }

    /**
     * Same band and result as getPfdUv.
     */
    public static float eGetPfdUv(int[] val,int dec, int startIndex, int speed) {
        float[] spectrum = getSumArray(divideSpecPer(val,dec),351-startIndex);
        return bandTotal(spectrum,49,-1);
    }

    /**
     * Sums each reading from 401 to 700 nm times its weight, chl_param[0] for 401 nm through
     * chl_param[299] for 700 nm, with no division by DIVISOR. chl_param needs at least 300
     * entries; any further ones are ignored.
     */
    public static float calChl(int[] val,int dec, int startIndex, int speed,float[] chl_param) {
        float[] spectrum = divideSpecPer(val,dec);
        float res=0;
        int start = 401-startIndex;
        int end = 701-startIndex;
        for (int i = start; i < end; i++) {
            // i - start turns the array index into an offset from 401 nm.
            res+=spectrum[i]*chl_param[i-start];
        }
        return res;
    }


    /**
     * Turns two prefix sums into one band total, divided by DIVISOR. With y = -1 the band is
     * 351..351+x nm. Otherwise it is 352+y..351+x nm, e.g. x=349, y=49 gives 401..700 nm.
     */
    private static float bandTotal(float[] spectrum,int x,int y){
        return (float) ((y==-1)?(spectrum[x]/DIVISOR):((spectrum[x]-spectrum[y])/DIVISOR));
    }
    /**
     * bandTotal divides in double before narrowing to float, while the direct methods accumulate
     * in float with 0.0083579f, so matching bands agree only to rounding.
     */
    private static final double DIVISOR = 119.64696638384001;

    /**
     * Private constructor: the class is used only through its static members.
     */
    private Xpar_Algo() {

    }
    /**
     * PPFD计算,直接在循环中应用系数
     */
    public static float calculatePpfdDirect(int[] originalData, int dec, int startIndex, int speed) {
        // Reads only 401..700 nm, so it needs just 701-startIndex readings, fewer than getPpfd,
        // which builds the full 700-entry prefix.
        float[] spectrum = divideSpecPer(originalData, dec);
        float res = 0;
        int start = 401 - startIndex;
        // Sums 401..700 nm, the band of getPpfd.
        int end = 701 - startIndex;
        // 351是波长起始值
        int base = 351 - startIndex;

        for(int i = start; i < end; i++) {
            // i - base + 351 equals i + startIndex, the wavelength. 0.0083579 is about 1/DIVISOR,
            // the divisor in bandTotal, so both give results on the same scale.
            res += spectrum[i] * (i - base + 351) * 0.0083579f;
        }
        // Same scale as getPpfd, which lets verifyCalculationConsistency report their difference
        // directly.
        return res;
    }

    /**
     * EPPFD计算
     */
    public static float calculateEppfdDirect(int[] originalData, int dec, int startIndex, int speed) {
        // Matches the 401..750 nm band of eGetPpfd.
        float[] spectrum = divideSpecPer(originalData, dec);
        float res = 0;
        // EPPFD范围:400-750nm
        int start = 401 - startIndex;
        // Sums 401..750 nm.
        int end = 751 - startIndex;
        int base = 351 - startIndex;

        for(int i = start; i < end; i++) {
            // Weight is the wavelength i + startIndex, e.g. with startIndex=351 the first index is
            // 50, weighted 401.
            res += spectrum[i] * (i - base + 351) * 0.0083579f;
        }
        return res;
    }

    /**
     * PFD计算(范围:350-1050nm)
     */

    public static float calculatePfdMaxDirect(int[] originalData, int dec, int startIndex, int speed) {
        // Same band as eGetPfd, computed in a single pass instead of through the prefix array.
        float[] spectrum = divideSpecPer(originalData, dec);
        float res = 0;
        // 350-1050nm范围
        int start = 351 - startIndex;
        // Sums 351..1050 nm, so originalData needs at least 1051-startIndex entries.
        int end = 1051 - startIndex;
        int base = 351 - startIndex;

        for(int i = start; i < end; i++) {
            res += spectrum[i] * (i - base + 351) * 0.0083579f;
        }
        return res;
    }

    /**
     * 自定义波长范围PFD计算
     */
    public static float calculateCustomPfd(int[] originalData, int dec, int spectrumStart,
                                           int spectrumEnd, int customStart, int customEnd) {
        // These checks only keep the loop in bounds if originalData really covers
        // spectrumStart..spectrumEnd, i.e. has at least spectrumEnd-spectrumStart+1 entries.
        if (customStart < spectrumStart || customEnd > spectrumEnd || customStart > customEnd) {
            // Rejects bands reaching past the stated limits, or reversed. customStart == customEnd
            // is allowed and sums a single wavelength. The check runs before any rescaling.
            throw new IllegalArgumentException(
                    "波长范围无效: start=" + customStart + ", end=" + customEnd +
                            ", 有效范围=[" + spectrumStart + "," + spectrumEnd + "]");
        }

        float[] spectrum = divideSpecPer(originalData, dec);
        float res = 0;
        int base = 351 - spectrumStart;  // 基准波长索引
        // 确保计算正确的数组范围
        int start = customStart - 351 + base;
        // Since base is where 351 nm sits, start and end reduce to customStart - spectrumStart and
        // customEnd - spectrumStart. Example: spectrumStart=300 and band 400..500 give indices
        // 100..200, 101 readings weighted 400..500.
        int end = customEnd - 351 + base;

        // Inclusive loop: both band edges are counted.
        for(int i = start; i <= end; i++) {
            // base是351nm对应的数组索引，i-base加351得到实际波长
            res += spectrum[i] * (i - base + 351) * 0.0083579f;
        }
        return res;
    }

    /**
     * 带参数的自定义波长范围PFD计算
    */
    public static float calculateCustomPfdCons(int[] originalData, int dec, int spectrumStart,
                                               int spectrumEnd, int customStart, int customEnd,
                                               float cons) {
        // Same validation and index mapping as calculateCustomPfd. Only the per-nanometre factor
        // comes from cons instead of the fixed 0.0083579f, so cons=0.0083579f reproduces
        // calculateCustomPfd.
        if (customStart < spectrumStart || customEnd > spectrumEnd || customStart > customEnd) {
            throw new IllegalArgumentException(
                    "波长范围无效: start=" + customStart + ", end=" + customEnd +
                            ", 有效范围=[" + spectrumStart + "," + spectrumEnd + "]");
        }

        float[] spectrum = divideSpecPer(originalData, dec);
        float res = 0;
        int base = 351 - spectrumStart;  // 基准波长索引
        // 确保计算正确的数组范围
        int start = customStart - 351 + base;
        int end = customEnd - 351 + base;

        for(int i = start; i <= end; i++) {
            // base是351nm对应的数组索引，i-base加351得到实际波长
            res += spectrum[i] * (i - base + 351) * cons;
        }
        // No further scaling is applied: the result is proportional to cons, and cons=0 gives 0.
        return res;
    }

    /**
     * 计算多个自定义波长范围的PFD
     */
    public static float[] calculateMultipleCustomPfd(
            int[] originalData, int dec, int spectrumStart, int spectrumEnd, int[][] ranges) {
        // One result per row, in row order, each row giving {start, end} in its first two entries.
        // An empty ranges array gives an empty result. The first invalid row throws
        // IllegalArgumentException and discards results already computed.
        float[] results = new float[ranges.length];
        for(int i = 0; i < ranges.length; i++) {
            int start = ranges[i][0];
            int end = ranges[i][1];
            results[i] = calculateCustomPfd(originalData, dec, spectrumStart, spectrumEnd, start, end);
        }
        return results;
    }


    /**
     * 获取所有常用光谱范围的计算结果
     */
    public static float[] getAllStandardPfd(int[] originalData, int dec, int startIndex, int speed) {
        // Here startIndex goes into the spectrumStart slot and speed into the spectrumEnd slot of
        // calculateCustomPfd. The whole call therefore throws IllegalArgumentException unless
        // startIndex is at most 350 and speed is at least 780. The custom bands include both ends,
        // so 500, 600 and 700 nm are each counted in two bands.
        return new float[] {
                calculatePpfdDirect(originalData, dec, startIndex, speed),   // PPFD
                calculateEppfdDirect(originalData, dec, startIndex, speed),  // EPPFD
                calculatePfdMaxDirect(originalData, dec, startIndex, speed), // PFD
                calculateCustomPfd(originalData, dec, startIndex, speed, 600, 700), //红光
                calculateCustomPfd(originalData, dec, startIndex, speed, 500, 600), //绿光
                calculateCustomPfd(originalData, dec, startIndex, speed, 400, 500), //蓝光
                calculateCustomPfd(originalData, dec, startIndex, speed, 700, 780), //远红
                calculateCustomPfd(originalData, dec, startIndex, speed, 350, 400), //紫外
        };
    }

    /**
     * 数据验证函数
     */
    public static void verifyCalculationConsistency(int[] testData, int dec, int startIndex, int speed) {
        // Compares the prefix-sum and direct paths over 401..700 nm. getPpfd alone already
        // requires 1051-startIndex readings.
        float ppfdOld = getPpfd(testData, dec, startIndex, speed);
        float ppfdNew = calculatePpfdDirect(testData, dec, startIndex, speed);

        // eGetPfd and calculatePfdMaxDirect both cover 351..1050 nm.
        float pfdOld = eGetPfd(testData, dec, startIndex, speed);
        float pfdNew = calculatePfdMaxDirect(testData, dec, startIndex, speed);

        // Results go only to standard output; a mismatch neither returns nor throws anything, and
        // each difference is printed as new minus old.
        System.out.println("PPFD 一致性验证:");
        System.out.println("旧方法: " + ppfdOld + ", 新方法: " + ppfdNew +
                ", 差异: " + (ppfdNew - ppfdOld));

        System.out.println("PFD 一致性验证:");
        System.out.println("旧方法: " + pfdOld + ", 新方法: " + pfdNew +
                ", 差异: " + (pfdNew - pfdOld));
    }
}
