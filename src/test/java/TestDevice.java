import java.lang.reflect.Proxy;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.j2se.J2SEFontManager;

/** Gives MicroEmulator a device with fonts only, so MessageBox can be loaded without the emulator. */
final class TestDevice {
    static void init() {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        final FontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(TestDevice.class.getClassLoader(), new Class[] { Device.class },
                (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
    }
}
