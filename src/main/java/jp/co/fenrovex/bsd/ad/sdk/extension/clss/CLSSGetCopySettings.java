package jp.co.fenrovex.bsd.ad.sdk.extension.clss;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct.CLSSCopyElement;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct.CLSSCopyInfoConflict;
import jp.co.fenrovex.bsd.ad.sdk.extension.clss.struct.CLSSCopySettings;

/**
 * Picks copy-setting tables by model name and hands them to native code together with a conflict
 * table. Model names are matched as exact strings.
 */
public class CLSSGetCopySettings {
	
	private static final String ERROR_STRING = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";
	
	/**
	 * size is the number of entries in conflict, and it is 0 when conflict is null.
	 */
	public native int WrapperCLSSGetInfoCopySettings(CLSSCopySettings input,CLSSCopyInfoConflict conflict[], int size);
	
	/* 全種共通 */
	private static final int TYPE_UNSUPPORTED = -1;
	
	/*
	 * 種別フラグ
	 * 機種別条件判定対象フラグ0x10
	 */
	private static final int TYPE_A = 1;
	/**
	 * Type and sub-type are separate bits combined with OR and tested with masks. For example,
	 * "TS9000 series" gives TYPE_A | SUB_TYPE_2 = 1 | 32 = 33.
	 */
	private static final int TYPE_B = 2;
	private static final int TYPE_C = 4;
	private static final int SUB_TYPE_1 = 16;
	private static final int SUB_TYPE_2 = 32;
	
	/*
	 * Type C:
	 * G3000 series
	 * MG3000 series
	 * E470 series
	 */
	private static final String[] TYPE_C_1_MODELS = {
		"G3000 series",
	};
	private static final String[] TYPE_C_2_MODELS = {
		"MG3000 series",
		"E470 series",
	};

	/*
	 * Type B:
	 * MG3600 series
	 */
	private static final String[] TYPE_B_MODELS = {
		"MG3600 series",
	};

	/*
	 * Type A_1:
	 * MG7700 series
	 * MG6900 series
	 * MG6800 series
	 * MG5700 series
	 * TS5000 series
	 */
	private static final String[] TYPE_A_1_MODELS = {
		"MG7700 series",
		"MG6900 series",
		"MG6800 series",
		"MG5700 series",
		"TS5000 series",
	};
	/*
	 * Type A_2:
	 * TS9000 series
	 * TS8000 series
	 * TS6000 series
	 */
	private static final String[] TYPE_A_2_MODELS = {
		"TS9000 series",
		"TS8000 series",
		"TS6000 series",
	};

	// ----------------------------- for type_a with sub_type 1
	
	/* 
	 * XXXXX_Conflict
	 * 設定値補正情報の配列
	 * 　Defaultのサポート値と補正条件を示すConflictValueを1つ以上持つ
	 */
	CLSSCopyInfoConflict[] conflictType1 = {
		/*
		 * [COLOR］
		 * BW → Auto
		 * COLOR → Auto
		 * PLAIN → Auto
		 * PHOTO → Auto
		 * VIVID → Auto
		 * LIGHT → Auto
		 * AUTO1 → Auto
		 * AUTO2 → Auto
		 */
		new CLSSCopyInfoConflict(2, 2, 8, 1),
		new CLSSCopyInfoConflict(2, 3, 8, 1),
		new CLSSCopyInfoConflict(2, 4, 8, 1),
		new CLSSCopyInfoConflict(2, 5, 8, 1),
		new CLSSCopyInfoConflict(2, 6, 8, 1),
		new CLSSCopyInfoConflict(2, 7, 8, 1),
		new CLSSCopyInfoConflict(2, 8, 8, 1),
	
		/*
		 * [PRINT_TYPE］
		 * auto → bw
		 * plain → bw
		 * photo → bw
		 * vivid → bw
		 * light → bw
		 * auto1 → bw
		 * auto2 → bw
		 * bw film → bw
		 * color film → bw
		 * auto film photo → bw
		 * auto film document → bw
		 */
		new CLSSCopyInfoConflict(1, 1, 2, 7),
		new CLSSCopyInfoConflict(1, 2, 2, 7),
		new CLSSCopyInfoConflict(1, 3, 2, 7),
		new CLSSCopyInfoConflict(1, 4, 2, 7),
		new CLSSCopyInfoConflict(1, 5, 2, 7),
		new CLSSCopyInfoConflict(1, 6, 2, 7),
		new CLSSCopyInfoConflict(1, 7, 2, 7),
		new CLSSCopyInfoConflict(1, 8, 2, 7),
		new CLSSCopyInfoConflict(1, 10, 2, 7),
		new CLSSCopyInfoConflict(1, 11, 2, 7),
		
		/*
		 * [PRINT_TYPE］
		 * auto → auto
		 * plain → auto
		 * photo → auto
		 * vivid → auto
		 * light → auto
		 * auto1 → auto
		 * auto2 → auto1
		 */
		new CLSSCopyInfoConflict(1, 1, 2, 8),
		new CLSSCopyInfoConflict(1, 2, 2, 8),
		new CLSSCopyInfoConflict(1, 3, 2, 8),
		new CLSSCopyInfoConflict(1, 4, 2, 8),
		new CLSSCopyInfoConflict(1, 5, 2, 8),
		new CLSSCopyInfoConflict(1, 6, 2, 8),
		new CLSSCopyInfoConflict(1, 7, 2, 8),
		new CLSSCopyInfoConflict(1, 8, 2, 8),
		new CLSSCopyInfoConflict(1, 10, 2, 8),
		new CLSSCopyInfoConflict(1, 11, 2, 8),
	
		/*
		 * ［print_area_size］
		 * 4x6_2 → 4x6_3
		 * 4x6_2 → 4x6_4
		 *
		 * ［print_area_size］
		 * 5x5 → 5x5_2
		 * 5x5 → 4x6_3
		 *
		 * ［paper_thickness］
		 * thickness → thickness2
		 * thickness → thickness3
		 * thickness2 → thickness3
		 */
		new CLSSCopyInfoConflict(3, 1, 4, 65534),
		new CLSSCopyInfoConflict(3, 3, 4, 65534),
	
		new CLSSCopyInfoConflict(3, 2, 5, 65534),
		new CLSSCopyInfoConflict(3, 3, 4, 65534),	
	
		/*
		 * ［media_type］
		 * plain paper → photo paper glossy
		 * plain paper → photo paper pro platinum
		 */
		new CLSSCopyInfoConflict(6, 2, 7, 65534),
	};

	/*
	 * バー制約用構造体
	 * 
	 * 　パラメータタイプ別の配列
	 * 　Defaultのサポート値を1つ以上持つ
	 */
	CLSSCopyElement capaTypeA_copies[] = {
		new CLSSCopyElement(1, 6)
	};

	// default_copy_setting
	CLSSCopyElement capaTypeA_size_sub_type_1_default_LTR[] = {
		// size_LTR_default
		new CLSSCopyElement(1, 6),		//	A4
		new CLSSCopyElement(2, 2),		//	LTR
		new CLSSCopyElement(5, 2),		//	6x8
		new CLSSCopyElement(6, 2),		//	4x6_1
		new CLSSCopyElement(3, 2),		//	5x5
		new CLSSCopyElement(7, 2),		//	4x6_2
		new CLSSCopyElement(4, 2),		//	2x2
		new CLSSCopyElement(8, 2),		//	1.5"
		new CLSSCopyElement(9, 2),		//	no_compose
	};
	
	// default_copy_setting
	CLSSCopyElement capaTypeA_size_sub_type_1_default_A4[] = {
		// size_A4_default
		new CLSSCopyElement(1, 2),		//	A4
		new CLSSCopyElement(2, 6),		//	LTR
		new CLSSCopyElement(5, 2),		//	6x8
		new CLSSCopyElement(6, 2),		//	4x6_1
		new CLSSCopyElement(3, 2),		//	5x5
		new CLSSCopyElement(7, 2),		//	4x6_2
		new CLSSCopyElement(4, 2),		//	2x2
		new CLSSCopyElement(8, 2),		//	1.5"
		new CLSSCopyElement(9, 2),		//	no_compose
	};
	
	// ----------------------------- for type_a with sub_type 2
	
	// default_copy_setting
	CLSSCopyElement capaTypeA_size_sub_type_2_default_LTR[] = {
		// size_LTR_default
		new CLSSCopyElement(1, 6),		//	A4
		new CLSSCopyElement(2, 2),		//	LTR
		new CLSSCopyElement(5, 2),		//	6x8
		new CLSSCopyElement(6, 2),		//	4x6_1
		new CLSSCopyElement(3, 2),		//	5x5
		new CLSSCopyElement(7, 2),		//	4x6_2
		new CLSSCopyElement(4, 2),		//	2x2
		new CLSSCopyElement(8, 2),		//	1.5"
		new CLSSCopyElement(9, 2),		//	no_compose
		new CLSSCopyElement(11, 2),		//	4x6_4
	};
	
	// default_copy_setting
	CLSSCopyElement capaTypeA_size_sub_type_2_default_A4[] = {
		// size_A4_default
		new CLSSCopyElement(1, 2),		//	A4
		new CLSSCopyElement(2, 6),		//	LTR
		new CLSSCopyElement(5, 2),		//	6x8
		new CLSSCopyElement(6, 2),		//	4x6_1
		new CLSSCopyElement(3, 2),		//	5x5
		new CLSSCopyElement(7, 2),		//	4x6_2
		new CLSSCopyElement(4, 2),		//	2x2
		new CLSSCopyElement(8, 2),		//	1.5"
		new CLSSCopyElement(9, 2),		//	no_compose
		new CLSSCopyElement(11, 2),		//	4x6_4
	};

	/**
	 * In every table of this class exactly one entry has 6 as its second value and the others have
	 * 2. Keep that when adding entries.
	 */
	CLSSCopyElement capaTypeA_media[] = {
		// media_photopaperpluspro
		new CLSSCopyElement(1, 6),
		new CLSSCopyElement(2, 2),
		new CLSSCopyElement(3, 2),
		new CLSSCopyElement(4, 2),
		
		// media_photopaperplusglossy_4
		// media_photopaperplussiblk
		new CLSSCopyElement(5, 2),
		new CLSSCopyElement(6, 2),
		
		// media_photopaperpromatte
		new CLSSCopyElement(7, 2),
		
		// media_photofininglustre
		new CLSSCopyElement(8, 2),
	};
	
	CLSSCopyElement capaTypeA_magni_setting[] = {
		// magni_value_set_in_PREFS
		new CLSSCopyElement(3, 2),

		// magni_step_set_in_PREFS
		new CLSSCopyElement(1, 2),
		new CLSSCopyElement(2, 6),
	};
	
	CLSSCopyElement capaTypeA_magni_fixed[] = {
		// magni_36x48
		// magni_48x72
		// magni_8x10
		// magni_45
		// magni_50
		// magni_55
		// magni_fit_paper
		new CLSSCopyElement(6, 2),
		new CLSSCopyElement(5, 2),
		new CLSSCopyElement(4, 2),
		new CLSSCopyElement(7, 6),
		new CLSSCopyElement(3, 2),
		new CLSSCopyElement(2, 2),
		new CLSSCopyElement(1, 2),
	};
	
	CLSSCopyElement capaTypeA_magni_value[] = {
		new CLSSCopyElement(1, 6)
	};
	
	CLSSCopyElement capaTypeA_thickness[] = {
		new CLSSCopyElement(2, 2),
		new CLSSCopyElement(1, 6)
	};
	
	CLSSCopyElement capaTypeA_thickness_value[] = {
		new CLSSCopyElement(1, 6)
	};

	CLSSCopyElement capaTypeA_quality[] = {
		// Fast
		new CLSSCopyElement(3, 2),

		// Standard
		new CLSSCopyElement(2, 6),

		// Hi
		new CLSSCopyElement(1, 2),
	};

	CLSSCopyElement capaTypeA_print_type[] = {
		new CLSSCopyElement(1, 6),
		
		new CLSSCopyElement(2, 2),
	};

	CLSSCopyElement capaTypeA_color[] = {
		new CLSSCopyElement(1, 6),
		new CLSSCopyElement(2, 2),
	};

	/**
	 * The constructor fills these eleven slots in a fixed order: copies, size, media,
	 * magnification setting, fixed magnification, magnification value, thickness, thickness value,
	 * quality, print type and color. The type B and C arrays use the same slot order.
	 */
	private CLSSCopyElement capaTypeA[][] = new CLSSCopyElement[11][];
	private CLSSCopyInfoConflict[] mConflict; 
	
	/******************************* for type_b *******************************/
	
	// sub_type 1
	
	/*
	 * XXXXX_Conflict
	 * 設定値補正情報の配列
	 * 　Defaultのサポート値と補正条件を示すConflictValueを1つ以上持つ
	 */
	CLSSCopyInfoConflict[] conflictType2 = {
		/*
		 * [COLOR］
		 * 1st COLOR → Auto
		 * 2nd COLOR → Auto
		 */
		new CLSSCopyInfoConflict(2, 2, 8, 1),
		
		/*
		 * [PRINT_TYPE］
		 * photo → plain
		 * auto → plain
		 */
		new CLSSCopyInfoConflict(1, 1, 2, 2),
		new CLSSCopyInfoConflict(1, 2, 2, 2),
	
		/*
		 * [PRINT_TYPE］
		 * plain → auto
		 * plain → photo
		 */
		new CLSSCopyInfoConflict(1, 3, 2, 1),
		new CLSSCopyInfoConflict(1, 4, 2, 1),
	
		/*
		 * ［paper_thickness］
		 * thickness → thickness2
		 * thickness → thickness3
		 */
		new CLSSCopyInfoConflict(1, 1, 3, 3),
		new CLSSCopyInfoConflict(1, 2, 3, 3),
	
		/*
		 * ［media_type］
		 * plain paper → photo paper glossy
		 * plain paper → photo paper pro platinum
		 */
		new CLSSCopyInfoConflict(1, 3, 4, 7),
		new CLSSCopyInfoConflict(1, 4, 4, 7),
	};

	/*
	 * バー制約用構造体
	 * 
	 * 　パラメータタイプ別の配列
	 * 　Defaultのサポート値を1つ以上持つ
	 */
	CLSSCopyElement capaTypeB_copies[] = {
		new CLSSCopyElement(1, 6)
	};
	
	/**
	 * The LTR and A4 variants differ only in which of the first two entries carries 6. The
	 * constructor picks one by isMediaSizeLTR.
	 */
	CLSSCopyElement capaTypeB_size_default_LTR[] = {
		// size_LTR_default
		new CLSSCopyElement(1, 6),		//	A4
		new CLSSCopyElement(2, 2),		//	LTR
		new CLSSCopyElement(3, 2),		//	2x2
		new CLSSCopyElement(4, 2),		//	no_compose
	};
	
	CLSSCopyElement capaTypeB_size_default_A4[] = {
		// size_A4_default
		new CLSSCopyElement(1, 2),		//	A4
		new CLSSCopyElement(2, 6),		//	LTR
		new CLSSCopyElement(3, 2),		//	2x2
		new CLSSCopyElement(4, 2),		//	no_compose
	};
	
	CLSSCopyElement capaTypeB_media[] = {
		// media_highresplain
		new CLSSCopyElement(1, 6),

		// media_photopaperpluspro
		new CLSSCopyElement(2, 2),
	};
	
	CLSSCopyElement capaTypeB_magni_setting[] = {
		// magni_value_set_in_PREFS
		new CLSSCopyElement(3, 2),

		// magni_step_set_in_PREFS
		new CLSSCopyElement(2, 6),
	};
	
	CLSSCopyElement capaTypeB_magni_fixed[] = {
		// magni_fit_paper
		new CLSSCopyElement(7, 6),
	};
	
	/**
	 * For types B and C the magnification value slot and both thickness slots hold null rather
	 * than an empty table.
	 */
	CLSSCopyElement capaTypeB_magni_value[] = null;
	CLSSCopyElement capaTypeB_thickness[] = null;
	CLSSCopyElement capaTypeB_thickness_value[] = null;
	
	CLSSCopyElement capaTypeB_quality[] = {
		// Standard
		new CLSSCopyElement(2, 6),

		// Hi
		new CLSSCopyElement(1, 2),
	};
	
	CLSSCopyElement capaTypeB_print_type[] = {
		new CLSSCopyElement(1, 6),

		new CLSSCopyElement(2, 2),
	};

	CLSSCopyElement capaTypeB_color[] = {
		new CLSSCopyElement(1, 6),
		new CLSSCopyElement(2, 2),
	};

	CLSSCopyElement capaTypeB[][] = new CLSSCopyElement[11][];

	/******************************* for type_b end *******************************/
	
	/******************************* for type_c *******************************/
	
	/*
	 * バー制約用構造体
	 * 
	 * 　パラメータタイプ別の配列
	 * 　Defaultのサポート値を1つ以上持つ
	 *   機種別条件判定対象フラグ0x10
	 */
		
	// sub_type 1
	CLSSCopyElement capaTypeC_copies_sub_type_1[] = {
		new CLSSCopyElement(1, 6)
	};
	
	// sub_type 2
	CLSSCopyElement capaTypeC_copies_sub_type_2[] = {
		new CLSSCopyElement(2, 6)
	};

	CLSSCopyElement capaTypeC_size_default_LTR[] = {
		// size_LTR_default
		new CLSSCopyElement(1, 6),		//	A4
		new CLSSCopyElement(2, 2),		//	LTR
	};
	
	CLSSCopyElement capaTypeC_size_default_A4[] = {
		// size_A4_default
		new CLSSCopyElement(1, 2),		//	A4
		new CLSSCopyElement(2, 6),		//	LTR
	};

	CLSSCopyElement capaTypeC_media[] = {
		// media_highresplain
		new CLSSCopyElement(1, 6),
	};
	
	CLSSCopyElement capaTypeC_magni_setting[] = {
		// magni_step_set_in_PREFS
		new CLSSCopyElement(2, 6),
	};
	
	CLSSCopyElement capaTypeC_magni_fixed[] = {
		// magni_fit_paper
		new CLSSCopyElement(7, 6),
	};
	
	CLSSCopyElement capaTypeC_magni_value[] = null;
	CLSSCopyElement capaTypeC_thickness[] = null;
	CLSSCopyElement capaTypeC_thickness_value[] = null;
	CLSSCopyElement capaTypeC_quality[] = {
		// Standard
		new CLSSCopyElement(2, 6),

		// Hi
		new CLSSCopyElement(1, 2),
	};

	CLSSCopyElement capaTypeC_print_type[] = {
		new CLSSCopyElement(1, 6),
	};
	
	CLSSCopyElement capaTypeC_color[] = {
		new CLSSCopyElement(1, 6),
		new CLSSCopyElement(2, 2),
	};

	CLSSCopyElement capaTypeC[][] = new CLSSCopyElement[11][];

	/*********************************************************************************
	 * private
	 *********************************************************************************/
	/**
	 * 対応種別の取得
	 * 
	 * 種別(TYPE_A、TYPE_B、TYPE_C)とサブ種別(SUB_TYPE_1、SUB_TYPE_2)の組み合わせを返す
	 * 　未対応：TYPE_UNSUPPORTED
	 *
	 * @param modelName  機種名
	 * @return int Copyの種別
	 */
	private static int getType(String modelName) {
		// Lists are checked in the order A_1, A_2, B, C_1, C_2, and the first exact,
		// case-sensitive match wins. A name missing from every list, or null, gives
		// TYPE_UNSUPPORTED.
		for (String model : TYPE_A_1_MODELS) {
			if (model.equals(modelName)) {
				return TYPE_A | SUB_TYPE_1;
			}
		}
		for (String model : TYPE_A_2_MODELS) {
			if (model.equals(modelName)) {
				return TYPE_A | SUB_TYPE_2;
			}
		}
		for (String model : TYPE_B_MODELS) {
			if (model.equals(modelName)) {
				return TYPE_B | SUB_TYPE_1;
			}
		}
		for (String model : TYPE_C_1_MODELS) {
			if (model.equals(modelName)) {
				return TYPE_C | SUB_TYPE_1;
			}
		}
		for (String model : TYPE_C_2_MODELS) {
			if (model.equals(modelName)) {
				return TYPE_C | SUB_TYPE_2;
			}
		}
		return TYPE_UNSUPPORTED;
	}

	private int mType;
	private CLSSCopySettings mCurrent;
	
	/****************************************************************************
	 * public
	 ***************************************************************************/
	/**
	 * コンストラクタ
	 * 
	 * @param String modelName   機種名
	 * @param boolean isMediaSizeLTR size
	 */
	public CLSSGetCopySettings(String modelName , boolean isMediaSizeLTR) {

		// Field initializers have already run, so the tables exist when they are placed into the
		// slot arrays here. Only the array for the matched type is filled; the other two keep
		// eleven null slots.
		mType = getType(modelName);
		if (mType == TYPE_UNSUPPORTED) {
			throw new IllegalArgumentException("Unsupported model name");
		}

		if ((mType & TYPE_A) != 0) {
			/********************************************************
			 本体capaTypeA_xxxx
			 ********************************************************/
			mConflict = conflictType1;

			capaTypeA[0] = capaTypeA_copies;
			// Any type value without the SUB_TYPE_1 bit takes the sub-type 2 tables.
			if ((mType & SUB_TYPE_1) != 0) {
				capaTypeA[1] = isMediaSizeLTR ? capaTypeA_size_sub_type_1_default_LTR : capaTypeA_size_sub_type_1_default_A4;
			}
			else {
				// The sub-type 2 size tables match the sub-type 1 tables except for the added
				// element 11.
				capaTypeA[1] = isMediaSizeLTR ? capaTypeA_size_sub_type_2_default_LTR : capaTypeA_size_sub_type_2_default_A4;
			}
			capaTypeA[2] = capaTypeA_media;
			capaTypeA[3] = capaTypeA_magni_setting;
			capaTypeA[4] = capaTypeA_magni_fixed;
			capaTypeA[5] = capaTypeA_magni_value;
			capaTypeA[6] = capaTypeA_thickness;
			capaTypeA[7] = capaTypeA_thickness_value;
			capaTypeA[8] = capaTypeA_quality;
			capaTypeA[9] = capaTypeA_print_type;
			capaTypeA[10] = capaTypeA_color;
		}
		else if ((mType & TYPE_B) != 0) {
			/********************************************************
			 capaTypeB_xxxx
			 ********************************************************/
			mConflict = conflictType2;

			capaTypeB[0] = capaTypeB_copies;
			capaTypeB[1] = isMediaSizeLTR ? capaTypeB_size_default_LTR : capaTypeB_size_default_A4;
			capaTypeB[2] = capaTypeB_media;
			capaTypeB[3] = capaTypeB_magni_setting;
			capaTypeB[4] = capaTypeB_magni_fixed;
			capaTypeB[5] = capaTypeB_magni_value;
			capaTypeB[6] = capaTypeB_thickness;
			capaTypeB[7] = capaTypeB_thickness_value;
			capaTypeB[8] = capaTypeB_quality;
			capaTypeB[9] = capaTypeB_print_type;
			capaTypeB[10] = capaTypeB_color;
		}
		else {
			// サポートしてない機種
			if ((mType & TYPE_C) == 0) {
				throw new IllegalArgumentException("Unsupported model name");
			}

			/*********************************************************
			 capaTypeC_xxxx
			 *********************************************************/
			mConflict = null;

			// For type C the sub-type changes only the copies slot: element 1 for sub-type 1 and
			// element 2 for sub-type 2.
			if ((mType & SUB_TYPE_1) != 0) {
				capaTypeC[0] = capaTypeC_copies_sub_type_1;
			}
			else {
				capaTypeC[0] = capaTypeC_copies_sub_type_2;
			}
			capaTypeC[1] = isMediaSizeLTR ? capaTypeC_size_default_LTR : capaTypeC_size_default_A4;
			capaTypeC[2] = capaTypeC_media;
			capaTypeC[3] = capaTypeC_magni_setting;
			capaTypeC[4] = capaTypeC_magni_fixed;
			capaTypeC[5] = capaTypeC_magni_value;
			capaTypeC[6] = capaTypeC_thickness;
			capaTypeC[7] = capaTypeC_thickness_value;
			capaTypeC[8] = capaTypeC_quality;
			capaTypeC[9] = capaTypeC_print_type;
			capaTypeC[10] = capaTypeC_color;
		}
	}
	
	/**
	 * Copy の設定がサポートしているか
	 * @param modelName 機種名
	 * @return サポートしていればtrue
	 */
	public static boolean supportCopy(String modelName) {
		// Compares the whole value with TYPE_UNSUPPORTED instead of testing bits.
		return getType(modelName) != TYPE_UNSUPPORTED;
	}

	
	/**
	 * 構造体
	 * 　DefaultのConstraint
	 *   Confictの情報
	 * 　を返す
	 * @return CLSSCopySettings
	 */
	public CLSSCopySettings getDefaultSettings() {
		// Each call builds a new CLSSCopySettings from the slot array of this type and stores it
		// as mCurrent.
		CLSSCopyElement[][] defaultInput = null;
		if ((mType & TYPE_A) != 0) {
			defaultInput = capaTypeA; 
		}
		else if ((mType & TYPE_B) != 0) {
			defaultInput = capaTypeB;
		}
		else if ((mType & TYPE_C) != 0) {
			defaultInput = capaTypeC;
		}
		else {
			return null;
		}
		
		mCurrent = new CLSSCopySettings(defaultInput);
		
		return mCurrent;
	}

	/**
	 * currentの情報を元にConstraintとConflictを更新する。
	 * @param current	現在の設定に従ってConstraintとConflictが変更された構造体。（refer to CLSSCopySettings）
	 * @return setting構造体(CLSSCopySettiings)
	 */
	public CLSSCopySettings updateConflicts(CLSSCopySettings current) throws CLSS_Exception {
		
		// Null is rejected before any native call.
		if (current == null) {
			throw new IllegalArgumentException("current cannot be null");
		}
		
		// The argument becomes the current settings and is the object returned on success. No copy
		// is made here.
		mCurrent = current;
		
		try {
			int ret = WrapperCLSSGetInfoCopySettings(mCurrent,mConflict,mConflict != null ? mConflict.length : 0);
			
			// A negative native result returns null rather than throwing, and mCurrent still
			// refers to the argument.
			if (ret < 0) {
				return null;
			}
		}
		catch (UnsatisfiedLinkError e) {
			// Only an unlinked native method is turned into CLSS_Exception. Other errors propagate
			// unchanged.
			throw new CLSS_Exception(ERROR_STRING);
		}
		
		return mCurrent;
	}
}
