/*
 * Checks StringUtil's split against several separators, and how evalValue, readFlag, evalArray and
 * textAt decode a short operand against small in-line pools.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void splitKeepsInnerEmptiesAndDropsTrailingOnes() {
        // Empty fields between separators survive, but trailing ones are dropped: "a,,b,," gives
        // three elements, not five.
        assertArrayEquals(new String[] { "a", "", "b" }, StringUtil.split("a,,b,,", ","));
        assertArrayEquals(new String[] { "1", "00", "t" }, StringUtil.split("1#00#t", "#"));
        assertArrayEquals(new String[] { "x", "y" }, StringUtil.split("x\ny\n", "\n"));
    }

    @Test
    void operandsAreLiteralsOrPoolReferences() {
        int[] ints = { 100000, -5 };
        // ref >= 0: a 15-bit signed literal.
        assertEquals(42, StringUtil.evalValue((short) 42, null, ints));
        // All 15 low bits set: 0x7FFF - 0x8000 = -1.
        assertEquals(-1, StringUtil.evalValue((short) 0x7FFF, null, ints));
        // Bit 14 is the sign of the 15-bit literal: 0x4000 - 0x8000 = -16384.
        assertEquals(-16384, StringUtil.evalValue((short) 0x4000, null, ints));
        // ref < 0: the int pool, indexed by the low 15 bits.
        assertEquals(100000, StringUtil.evalValue((short) 0x8000, null, ints));
        // 0x8001 keeps low bits 1, so ints[1] = -5.
        assertEquals(-5, StringUtil.evalValue((short) 0x8001, null, ints));
        // Flags are values, non-zero is true.
        assertTrue(StringUtil.readFlag((short) 1, null));
        assertFalse(StringUtil.readFlag((short) 0, null));
        // Strings and arrays are plain pool indices.
        short[][] arrays = { { 1 }, { 2, 3 } };
        // assertSame: the pool row itself comes back, the same array object.
        assertSame(arrays[1], StringUtil.evalArray((short) 1, arrays));
        assertEquals("b", StringUtil.textAt((short) 1, new String[] { "a", "b" }));
    }
}
