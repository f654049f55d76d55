/*
 * Exposes the native swing-analysis library to Java as native entry points. Setters push club,
 * ball, handedness, mode and tuning values into it, loaders hand it raw sensor bytes, and getters
 * read back frames, key positions, angles and shot results as primitive arrays. The library is
 * loaded once when the class is initialized. Nearly every member is static; only logAllData and
 * clearFrames need an instance.
 */
package com.lanvazo.golfinunityplugin.jni;

public class SwingAnalyzer {
    /**
     * Plain Java counter that starts at 0, separate from the value getNumberOfFrames returns from
     * native code.
     */
    public static int NUMBER_OF_FRAMES = 0;

    /**
     * Holds no state; an object is needed only for the two non-static native methods at the end.
     */
    public SwingAnalyzer() {

    }

    static {
        // Runs on first use of the class. If the library cannot be found, the load throws
        // UnsatisfiedLinkError and the class fails to initialize, so none of the natives below can
        // be called.
        System.loadLibrary("swinganalyzerlib");
    }
    public native static void setStateOfAnalyser(int analyzerState_);
    public native static  int getStateOfAnalyser();

    public native static void setDevMode(int devMode, String deviceName);

    public native static void setClubId(String clubName);
    public native static void setClubType(String clubType);
    public native static void setHandedness(String handCheck);
    public native static void setTargetDistance(float targetDistance);

    /**
     * The three parameter setters share one shape: a club key, a numeric id, the value and a
     * description. The getters below look a value up by club and description only, without the id.
     */
    public native static void setParamClub(String club, int id, float value, String description);
    public native static void setParamBall(String club, int id, float value, String description);
    public native static void setParamWGT(String club, int id, float value, String description);

    public native static float getParamClub(String club, String description);
    public native static float getParamBall(String club, String description);

    public native static void setParamLCL( String e_ );

    public native static void setAddressAngle(String deviceName, int frameNumber, int headAngle);

    public native static void setPracticeMode(boolean isPM);
    public native static float[] getRawData();

    public native static float[] getShotQuaternionPositions();
    public native static  int [] getReady();
    public native static  int[] getKeyPositions();
    public native static  int[] getAddressing();
    public  native static int getSizeOfRawData();
    public  native static float[] getBallResultData();
    public  native static float[] getShotResultData();


    public native static void setDeviceName(String deviceName);
    public native static String getAPILogNative();
    public native static  float[] getShotBothPositions();
    public native static float[] getShotSpeedData();
    public  native static int getSizeOfFrames();
    public native static float[] getShotArcAngle();

    public native static float[] getShotFrameLog();

    public native static void logResultData();
    public native static float getArcAngle();
    public native static float getRotationAngle();
    public native static float getHeadArc();
    public native static float[] getRotationMagn();
    public native static  float[] getShotRotation();
    public native static float[] getDataDeviceTest();
    public native static void logDevMode();
    public native static float[] getArcXYZ();
    public native static float[] getArcDEG();
    public native static float[] getOrientationAngle();
    public native static float[] getShotResultDataByType(String type);
    public native static float[][] getDataDevMode();
    public native static float[] getShotMotionMagnitude();
    public native static float[] getPcktDevMode();
    public native static int getNumberOfFrames();
    public native static int getPreAddrAngle();
    public native static String[]  getAPILogArrNative();
    public native static void setTlvStart(String clubId, float finger1, float finger2);

    public native static void setTlvLimit(String clubId, float finger1);

    public native static void simulateBall(String fileName, float simSpeed, float simVLA, float simHLA, float simBackspin );

    public native static void setRawDataLog(boolean isLog);

    /**
     * The byte-array loaders and rawReset return an int produced on the native side; the Java
     * layer adds no checks of its own.
     */
    public native static int loadSwingFrame(byte[] raw, String modelName_, boolean isRight);

    public native static int rawDataLoad(byte[] arrData, String mode, String hand, boolean isLog);

    public native static int rawReset();

    /**
     * 
     * @param modelName_
     * @param isLog
     * @return
     */
    public native static int startAnalyzeSwing( String modelName_, boolean isLog );



    /**
     * Unlike the rest, these two are instance methods and must be called on a SwingAnalyzer
     * object, such as one made with the empty constructor.
     */
    public native void logAllData( boolean bSess, String logFileName);
    public native void clearFrames();


}
