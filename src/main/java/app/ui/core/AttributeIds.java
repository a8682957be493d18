/*
 * Holds only fixed numbers and no logic. It has small int constants whose values run from 0 to 15,
 * and int arrays of much larger values. Other code reads the fields by name, and nothing here is
 * computed at runtime. Within each array the values rise strictly with no repeats, but one value
 * can appear in several arrays.
 */
package app.ui.core;

/**
 * Each int constant has its initializer in its own declaration, which makes it a compile-time
 * constant that the Java compiler copies into every class that uses it. After changing a value
 * here, those classes must be recompiled to see the new value.
 */
public final class AttributeIds {
        /**
         * attrA to attrD take 1 to 4, and attrA0 to attrH0 take 8 to 15. With attrS0 to attrZ0
         * further down, which take 0 to 7, these sixteen names cover each value from 0 to 15
         * exactly once.
         */
        public static final int attrA = 1;
        public static final int attrA0 = 8;
        public static final int attrB = 2;
        public static final int attrB0 = 9;
        public static final int attrC = 3;
        public static final int attrC0 = 10;
        public static final int attrD = 4;
        public static final int attrD0 = 11;
        public static final int attrE0 = 12;
        public static final int attrF0 = 13;
        public static final int attrG0 = 14;
        public static final int attrH0 = 15;
        /**
         * Many names share a value. attrI, attrJ0, attrS, attrG0Alt, attrI0, attrJLow, attrL0,
         * attrP, attrS0, attrWLow and attrZLow are all 0, so a number read back cannot tell which
         * of these names supplied it.
         */
        public static final int attrI = 0;
        public static final int attrJ = 1;
        public static final int attrJ0 = 0;
        public static final int attrK = 2;
        public static final int attrK0 = 3;
        /**
         * attrS through attrZ, followed by attrAlt0 and attrAlt1, run without gaps from 0 to 9.
         */
        public static final int attrS = 0;
        public static final int attrT = 1;
        public static final int attrU = 2;
        public static final int attrV = 3;
        public static final int attrW = 4;
        public static final int attrX = 5;
        public static final int attrY = 6;
        public static final int attrZ = 7;
        public static final int attrAlt0 = 8;
        public static final int attrAlt1 = 9;
        public static final int attrG0Alt = 0;
        public static final int attrI0 = 0;
        public static final int attrJLow = 0;
        public static final int attrKLow = 1;
        public static final int attrL0 = 0;
        public static final int attrM0 = 1;
        public static final int attrN0 = 2;
        public static final int attrP = 0;
        public static final int attrQ = 1;
        public static final int attrS0 = 0;
        public static final int attrT0 = 1;
        public static final int attrU0 = 2;
        public static final int attrV0 = 3;
        public static final int attrWLow = 0;
        public static final int attrW0 = 4;
        public static final int attrXLow = 1;
        public static final int attrX0 = 5;
        public static final int attrY0 = 6;
        public static final int attrZLow = 0;
        public static final int attrZ0 = 7;
        /**
         * attrsPrimary has 29 entries. Across all the arrays the values fall into two bands: one
         * from 16842752 to 16843465 and one from 2130903040 to 2130903337. Because each array is
         * in ascending order, any lower-band values always come first.
         */
        public static final int[] attrsPrimary = {2130903083, 2130903084, 2130903085, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131, 2130903138, 2130903142, 2130903143, 2130903154, 2130903171, 2130903172, 2130903176, 2130903177, 2130903178, 2130903181, 2130903187, 2130903212, 2130903221, 2130903229, 2130903233, 2130903234, 2130903265, 2130903268, 2130903309, 2130903319};
        /**
         * The single value in attrsTheme is also the first entry of attrsScroll and attrsText, so
         * the same number can be reached through three arrays.
         */
        public static final int[] attrsTheme = {16842931};
        public static final int[] attrsColor = {16843071};
        /**
         * attrsEmpty has length zero. A loop over it runs no times, and any index into it throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final int[] attrsEmpty = new int[0];
        /**
         * final fixes only the array reference, not its elements. Each array is one shared
         * instance, so a write to an element through any reference is seen by every reader of that
         * field.
         */
        public static final int[] attrsButton = {2130903083, 2130903084, 2130903110, 2130903171, 2130903268, 2130903319};
        public static final int[] attrsCard = {2130903157, 2130903182};
        public static final int[] attrsDialog = {16842994, 2130903102, 2130903203, 2130903204, 2130903218, 2130903252};
        public static final int[] attrsEdit = {16842964, 2130903154, 2130903158};
        public static final int[] attrsFrame = {2130903199, 2130903200};
        public static final int[] attrsGroup = {16843033, 2130903258};
        public static final int[] attrsImage = {16842804, 2130903290};
        /**
         * attrsItem is the longest array, with 115 entries. It includes 2130903120 and 2130903122,
         * the same numbers that ThemeStyleIds assigns to secondaryStyleId and tertiaryStyleId.
         */
        public static final int[] attrsItem = {16842839, 16842926, 2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903073, 2130903074, 2130903075, 2130903076, 2130903077, 2130903082, 2130903093, 2130903096, 2130903097, 2130903098, 2130903099, 2130903100, 2130903103, 2130903104, 2130903107, 2130903108, 2130903116, 2130903117, 2130903118, 2130903119, 2130903120, 2130903121, 2130903122, 2130903123, 2130903124, 2130903133, 2130903140, 2130903141, 2130903144, 2130903146, 2130903149, 2130903150, 2130903151, 2130903152, 2130903153, 2130903176, 2130903180, 2130903201, 2130903202, 2130903205, 2130903206, 2130903207, 2130903208, 2130903209, 2130903210, 2130903211, 2130903225, 2130903226, 2130903227, 2130903228, 2130903230, 2130903237, 2130903238, 2130903239, 2130903240, 2130903245, 2130903246, 2130903247, 2130903248, 2130903255, 2130903256, 2130903272, 2130903291, 2130903292, 2130903293, 2130903294, 2130903295, 2130903296, 2130903297, 2130903298, 2130903300, 2130903321, 2130903322, 2130903328, 2130903329, 2130903330, 2130903331, 2130903332, 2130903333, 2130903334, 2130903335, 2130903336, 2130903337};
        public static final int[] attrsLabel = {2130903089, 2130903091};
        public static final int[] attrsList = {2130903078};
        public static final int[] attrsMenu = {2130903196, 2130903197};
        public static final int[] attrsNav = {2130903113, 2130903114, 2130903132, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163, 2130903164, 2130903165, 2130903262, 2130903309, 2130903310, 2130903320};
        public static final int[] attrsPanel = {16843015, 2130903105, 2130903106};
        public static final int[] attrsRow = {2130903190, 2130903261};
        public static final int[] attrsScroll = {16842931, 2130903193, 2130903194, 2130903195, 2130903198};
        public static final int[] attrsSearch = {2130903094, 2130903095, 2130903299};
        public static final int[] attrsSeek = {2130903080, 2130903081, 2130903088, 2130903115, 2130903147, 2130903168, 2130903254, 2130903302};
        public static final int[] attrsSpinner = {2130903086, 2130903087, 2130903092, 2130903154, 2130903166, 2130903232, 2130903242, 2130903326};
        public static final int[] attrsSwitch = {16843017, 16843264, 2130903167};
        public static final int[] attrsTab = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903143, 2130903145, 2130903216, 2130903250};
        public static final int[] attrsText = {16842931, 16842996, 16842997, 16843137};
        public static final int[] attrsTint = {16843436, 16843437};
        public static final int[] attrsToolbar = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
        public static final int[] attrsView = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903053, 2130903071, 2130903072, 2130903249};
        public static final int[] attrsWindow = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130903231, 2130903263};
        /**
         * attrR has ten entries, three in the lower band followed by seven in the upper band, from
         * 16842964 up to 2130903217.
         */
        public static final int[] attrR = {16842964, 16842973, 16843039, 2130903154, 2130903170, 2130903185, 2130903186, 2130903188, 2130903189, 2130903217};
        public static final int[] attrsCheck = {16843126, 16843465, 2130903222};
        public static final int[] attrsDivider = {2130903260};
        public static final int[] attrsExtra = {16842948, 2130903192, 2130903241, 2130903253, 2130903259};
        public static final int[] attrsFlag = {2130903183};
        public static final int[] attrsHint = {2130903090};
        public static final int[] attrsIcon = {16842970, 16843039, 16843296, 16843364, 2130903109, 2130903125, 2130903139, 2130903169, 2130903179, 2130903191, 2130903235, 2130903236, 2130903243, 2130903244, 2130903264, 2130903269, 2130903327};
        public static final int[] attrsKey = {16843039, 2130903154, 2130903214};
        public static final int[] attrsLine = {16842930, 16843126, 16843131, 16843362, 2130903229};
        public static final int[] attrsMargin = {16843044, 16843045, 16843074, 2130903251, 2130903257, 2130903270, 2130903271, 2130903273, 2130903303, 2130903304, 2130903305, 2130903323, 2130903324, 2130903325};
        public static final int[] attrsNote = {16842754, 16842994, 16843087};
        /**
         * attrsOption holds sixteen consecutive values, 2130903274 through 2130903289, with no
         * gaps.
         */
        public static final int[] attrsOption = {2130903274, 2130903275, 2130903276, 2130903277, 2130903278, 2130903279, 2130903280, 2130903281, 2130903282, 2130903283, 2130903284, 2130903285, 2130903286, 2130903287, 2130903288, 2130903289};
        public static final int[] attrsPadding = {16842901, 16842902, 16842903, 16842904, 16843105, 16843106, 16843107, 16843108, 2130903290};
        public static final int[] attrsRange = {16842906, 16843088, 2130903134, 2130903135, 2130903136, 2130903137, 2130903155, 2130903156, 2130903173, 2130903174, 2130903175};
        /**
         * attrsShape repeats the run 2130903126 to 2130903131 and several other values from
         * attrsPrimary. Each array literal is its own object, so editing one array leaves the
         * other unchanged.
         */
        public static final int[] attrsShape = {16842927, 16843072, 2130903101, 2130903111, 2130903112, 2130903126, 2130903127, 2130903128, 2130903129, 2130903130, 2130903131, 2130903212, 2130903213, 2130903215, 2130903219, 2130903220, 2130903229, 2130903265, 2130903266, 2130903267, 2130903309, 2130903311, 2130903312, 2130903313, 2130903314, 2130903315, 2130903316, 2130903317, 2130903318};
        public static final int[] attrsSize = {16842752, 16842970, 2130903223, 2130903224, 2130903301};
        public static final int[] attrsStyle = {16842964, 2130903086, 2130903087};
        /**
         * attrsText2 has three entries, all in the lower band.
         */
        public static final int[] attrsText2 = {16842960, 16842994, 16842995};
}
