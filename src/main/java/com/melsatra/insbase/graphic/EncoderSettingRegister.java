/*
 * Picks an operating-rate value for a video encoder at a given width and height. It combines a
 * static per-chip table, the outcomes of earlier attempts, and fallback ladders of rates for each
 * vendor code. getBestOperatingRate looks up the table using Platform's vendor code and chip
 * serial, then prefers a remembered rate for that exact size unless that rate has failed more than
 * twice; after that it steps down the vendor's ladder below that rate. rememberOperatingRate feeds
 * outcomes back into the per-size records held by the single shared instance from instance().
 * Those records do no locking of their own; lock and unlock expose a ReentrantLock for callers.
 */
package com.melsatra.insbase.graphic;

import android.util.Pair;

import com.melsatra.insbase.arlog.Log;
import com.melsatra.insbase.autils.Platform;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

class EncoderSettingRegister {
    static EncoderSettingRegister singleton;

    /**
     * Keyed by the vendor code from Platform.getSocVendor(). Only code 1 has entries, so any other
     * vendor gets 0 from getFromDatabase.
     */
    private static final HashMap<Integer, Item[]> kDatabase = new HashMap<>();

    private static final int[] qualcomm1920x1080Level;
    private static final int[] qualcomm3840x1920Level;

    private static final int[] mtk1920x1080Level;
    private static final int[] mtk3840x1920Level;

    private static final int[] hisilicon1920x1080Level;
    private static final int[] hisilicon3840x1920Level;

    private static final int[] exynos1920x1080Level;
    private static final int[] exynos3840x1920Level;

    /**
     * 2,073,600 pixels. getLevelList uses a vendor's first ladder for any area up to this and its
     * second ladder above it.
     */
    private static final int k1080p = 1920 * 1080;

    static {
        {
            // soc models with their max operating rate per resolution
            Item sm8350 = new Item(new String[]{"SM8350"},
                    new Data(3840, 1920, 200),
                    new Data(1920, 1080, 300)
            );

            Item sm8250 = new Item(new String[]{"SM8250"},
                    new Data(3840, 1920, 200),
                    new Data(1920, 1080, 300)
            );

            Item sm8150 = new Item(new String[]{"SM8150", "SM8150P"},
                    new Data(3840, 1920, 100),
                    new Data(1920, 1080, 300)
            );

            Item sdm845 = new Item(new String[]{"SDM845"},
                    new Data(3840, 1920, 100),
                    new Data(1920, 1080, 300)
            );

            // The -1 at 3840x1920 makes getBestOperatingRate return -1 for that size on these
            // chips, before any remembered record is checked.
            Item sm7125 = new Item(new String[]{"SM7125"},
                    new Data(3840, 1920, -1),
                    new Data(1920, 1080, 100)
            );

            Item sm7150 = new Item(new String[]{"SM7150", "SDMMAGPIE"},
                    new Data(3840, 1920, -1),
                    new Data(1920, 1080, 100)
            );

            Item sdm710 = new Item(new String[]{"SDM710", "SDM712"},
                    new Data(3840, 1920, -1),
                    new Data(1920, 1080, 100)
            );

            Item sdm630 = new Item(new String[]{
                    "SM6350",
                    "SM6115",
                    "SM6125",
                    "SM6150",
                    "SDM632",
                    "SDM670",
                    "SDM630",
                    "SDM636",
                    "SDM660",
                    "SDA660",
                    "MSM8956",
                    "MSM8976",
                    "MSM8952",
                    "MSM8953",
            },
                    new Data(3840, 1920, -1),
                    new Data(1920, 1080, 100)
            );

            kDatabase.put(1, new Item[]{sm8350, sm8250, sm8150, sdm845, sm7125, sm7150, sdm710, sdm630});
        }

        // Each ladder is in descending order, which findMaxValueLessThan relies on to return the
        // largest value below its limit.
        qualcomm1920x1080Level = new int[]{300, 200, 100};
        qualcomm3840x1920Level = new int[]{200, 100};

        mtk1920x1080Level = new int[]{100};
        mtk3840x1920Level = new int[]{-1};

        hisilicon1920x1080Level = new int[]{200, 100};
        hisilicon3840x1920Level = new int[]{100};

        exynos1920x1080Level = new int[]{300, 200, 100};
        exynos3840x1920Level = new int[]{200, 100};
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized EncoderSettingRegister instance() {
        if (singleton == null) {
            singleton = new EncoderSettingRegister();
        }
        return singleton;
    }

    /**
     * Returns the table rate for the current chip, 0 when the vendor or chip serial has no entry,
     * or -1 when the entry marks the size as having no rate. A model string must equal the serial
     * exactly to match.
     */
    private static int getFromDatabase(int width, int height) {
        int vendor = Platform.getSocVendor();
        Item[] items = kDatabase.get(vendor);
        if (items == null) {
            return 0;
        }

        String model = Platform.getSocSerial();
        Data[] dataList = null;
        for (Item item : items) {
            for (String socModel : item.socModels) {
                if (socModel.equals(model)) {
                    dataList = item.dataList;
                    break;
                }
            }
        }

        if (dataList == null) {
            return 0;
        }

        int rate = 0;
        int minDiff = 0;
        // Without an exact width and height match, an entry of equal pixel area is used. For
        // example, 1080x1920 on SM8250 skips 3840x1920, then matches the area of 1920x1080 and
        // yields 300.
        for (Data data : dataList) {
            if (data.width == width && data.height == height) {
                return data.maxOperatingRate;
            } else {
                int size = data.width * data.height;
                int challenge = width * height;
                if (size == challenge) {
                    minDiff = challenge;
                    rate = data.maxOperatingRate;
                } else if (data.width * data.height > width * height &&
                        rate != -1 && data.width * data.height < minDiff) {
                    rate = data.maxOperatingRate;
                }
            }
        }
        return rate;
    }

    /**
     * Records the outcome of trying operatingRate at this size; values of 0 or below are ignored.
     */
    public void rememberOperatingRate(int width, int height, int operatingRate, boolean success) {
        if (operatingRate <= 0) {
            return;
        }

        Pair<Integer, Integer> size = Pair.create(width, height);
        State record = mRecords.get(size);

        // A first report that is a failure starts failCount at 1 through the State constructor.
        if (record == null) {
            record = new State(operatingRate, success);
            mRecords.put(size, record);

        } else {
            // A rate above the stored one is logged and dropped, so a stored rate only moves down.
            if (operatingRate > record.operatingRate) {
                Log.e("ins", "EncoderSettingRegister add operating rate unexpected: " + operatingRate + ", record: " + record.operatingRate);
                return;
            }

            // Once a size has succeeded, its record is fixed and later reports change nothing.
            if (!record.success) {
                if (success) {
                    record.operatingRate = operatingRate;
                    record.success = true;
                    record.failCount = 0;

                } else {
                    record.success = false;
                    // A repeated failure at the same rate counts up, while a failure at a new
                    // lower rate restarts the count at 1. getBestOperatingRate keeps returning a
                    // rate until its count passes 2.
                    if (operatingRate == record.operatingRate) {
                        ++record.failCount;
                    } else {
                        record.operatingRate = operatingRate;
                        record.failCount = 1;
                    }
                }
            }
        }
    }

    /**
     * Vendor codes 1, 2 and 4 pick their own ladders; every other code, including unknown ones,
     * gets the ladders named for mtk.
     */
    private static int[] getLevelList(int soc, int width, int height) {
        int res = width * height;
        if (soc == 1) {
            if (res <= k1080p) {
                return qualcomm1920x1080Level;
            } else {
                return qualcomm3840x1920Level;
            }
        } else if (soc == 2) {
            if (res <= k1080p) {
                return hisilicon1920x1080Level;
            } else {
                return hisilicon3840x1920Level;
            }
        } else if (soc == 4) {
            if (res <= k1080p) {
                return exynos1920x1080Level;
            } else {
                return exynos3840x1920Level;
            }
        } else {
            if (res <= k1080p) {
                return mtk1920x1080Level;
            } else {
                return mtk3840x1920Level;
            }
        }
    }

    /**
     * Returns the first entry below limit, or 0 if there is none. For example, the 1080 ladder
     * {100} with limit 100 gives 0.
     */
    private static int findMaxValueLessThan(int[] list, int limit) {
        for (int value : list) {
            if (value < limit) {
                return value;
            }
        }
        return 0;
    }

    /**
     * One record per width and height pair. The map is read and written without synchronization,
     * so concurrent use relies on callers holding mLock through lock() and unlock().
     */
    private final HashMap<Pair<Integer, Integer>, State> mRecords = new HashMap<>();
    private final ReentrantLock mLock = new ReentrantLock();

    public void lock() {
        mLock.lock();
    }

    public void unlock() {
        mLock.unlock();
    }

    /**
     * A -1 from the table takes precedence over everything else. A record with at most two
     * failures returns its own rate; a succeeded record always qualifies because its failCount is
     * 0. With no record, a positive table rate is used. Otherwise the vendor ladder supplies the
     * largest value below the record's rate, or its top value when there is no record.
     */
    public int getBestOperatingRate(int width, int height) {
        int db = getFromDatabase(width, height);
        if (db == -1) {
            return -1;
        }

        Pair<Integer, Integer> size = Pair.create(width, height);
        State record = mRecords.get(size);
        if (record != null && record.failCount <= 2) {
            return record.operatingRate;

        } else {
            if (record == null && db > 0) {
                return db;
            }
            // For code 1 at 1920x1080, a record of 300 that failed three times gives limit 300 and
            // returns 200. A record of 100 that failed three times returns 0.
            int limit = record != null ? record.operatingRate : Integer.MAX_VALUE;
            int vendor = com.melsatra.insbase.autils.Platform.getSocVendor();
            int[] list = getLevelList(vendor, width, height);
            return findMaxValueLessThan(list, limit);
        }
    }

    /**
     * Synchronized on this instance, unlike getBestOperatingRate. Gives the next ladder step below
     * limit without consulting the table or the records.
     */
    public synchronized int getCandidateOperatingRate(int width, int height, int limit) {
        int vendor = com.melsatra.insbase.autils.Platform.getSocVendor();
        int[] list = getLevelList(vendor, width, height);
        return findMaxValueLessThan(list, limit);
    }

    private static final class Item {
        String[] socModels;
        Data[] dataList;

        Item(String[] socModels, Data ... dataList) {
            this.socModels = socModels;
            this.dataList = dataList;
        }
    }

    private static final class Data {
        int width;
        int height;
        int maxOperatingRate;

        Data(int width, int height, int maxOperatingRate) {
            this.width = width;
            this.height = height;
            this.maxOperatingRate = maxOperatingRate;
        }
    }

    /**
     * operatingRate is the latest accepted rate, success is set once a report at that rate
     * succeeds, and failCount counts failures at that rate.
     */
    public static final class State {
        int operatingRate;
        boolean success;
        int failCount;

        State(int operatingRate, boolean success) {
            this.operatingRate = operatingRate;
            this.success = success;
            if (!success) {
                this.failCount = 1;
            }
        }
    }
}
