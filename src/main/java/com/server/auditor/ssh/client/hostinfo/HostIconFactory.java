/*
 * Picks an icon for a remote host from its reported kernel and distribution. parseOSModel checks
 * the lowercased kernel name first. Only for Linux does it run a regex over the distribution
 * string, turning the matched capture group into a SupportedOS constant by its position. A static
 * EnumMap, filled once at class load, then gives each constant its HostIconId pair. The getIcon
 * overloads take a model, a constant or a constant's name, and each ends in that map lookup.
 */
package com.server.auditor.ssh.client.hostinfo;

import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.OSModel;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostIconFactory {

	/**
	 * Matching is case-insensitive, and matches() needs the whole string, so the outer .* let the
	 * name sit anywhere; [\\s]* accepts both "RedHat" and "Red Hat". There is no DOTALL flag, so a
	 * distr containing a line break does not match.
	 */
	private static final String PATTERN_FOR_LINUX = "(?i).*((Ubuntu)|(Red[\\s]*Hat)|(Cent[\\s]*OS)|(Fedora)|(Debian)|(Gentoo)|(Magenia)|(Arch[\\s]*Linux)).*";

	/**
	 * parseOSModel returns values()[group - 2], so the first eight constants must line up with the
	 * pattern's eight inner groups; e.g. "CentOS 7" fills group 4, giving index 2, CentOS.
	 */
	public static enum SupportedOS {
		Ubuntu,		//обязательно в таком порядке
		RedHat, 	//соответствие с относительным блоком "()" в паттерне
		CentOS,
		Fedora,
		Debian,
		Gentoo,
		Magenia,
		ArchLinux,
		Raspbian,
		MacOS,
		FreeBSD,
		DefaultOS,
		LinuxOS
	};

	/**
	 * Each pair passes the active drawable first and the inactive one second.
	 */
	public final static HostIconId DEFAULT_ICON = new HostIconId(R.drawable.host_icon_enable, R.drawable.host_icon_disable_light);

	public final static HostIconId FREE_BSD = new HostIconId(R.drawable.freebsd_icon, R.drawable.freebsd_icon_mono);

	public final static HostIconId LINUX_ICON = new HostIconId(R.drawable.linux_icon, R.drawable.linux_icon_mono);

	public final static HostIconId MAC_OS = new HostIconId(R.drawable.mac_os_icon, R.drawable.mac_os_icon_mono);

	public final static HostIconId ARCH_LINUX = new HostIconId(R.drawable.arch_icon, R.drawable.arch_icon_mono);

	public final static HostIconId UBUNTU = new HostIconId(R.drawable.ubuntu_icon, R.drawable.ubuntu_icon_mono);

	public final static HostIconId CENT_OS = new HostIconId(R.drawable.centos_icon, R.drawable.centos_icon_mono);

	public final static HostIconId FEDORA = new HostIconId(R.drawable.fedora_icon, R.drawable.fedora_icon_mono);

	public final static HostIconId DEBIAN = new HostIconId(R.drawable.debian_icon, R.drawable.debian_icon_mono);

	public final static HostIconId GENTOO = new HostIconId(R.drawable.gentoo_icon, R.drawable.gentoo_icon_mono);
	
	public final static HostIconId MAGEIA = new HostIconId(R.drawable.mageia_icon, R.drawable.mageia_icon_mono);

	public final static HostIconId RED_HAT = new HostIconId(R.drawable.redhat_icon, R.drawable.redhat_icon_mono);

	public final static HostIconId RASPBIAN = new HostIconId(R.drawable.raspbian_icon, R.drawable.raspbian_icon_mono);

	/**
	 * Holds an entry for every SupportedOS constant, so getIcon(SupportedOS) returns null only for
	 * a null argument.
	 */
	private static final Map<SupportedOS, HostIconId> ICONS_MAP;

	static {
	    ICONS_MAP = new EnumMap<SupportedOS,HostIconId>(SupportedOS.class);
	    ICONS_MAP.put(SupportedOS.MacOS, MAC_OS);
	    ICONS_MAP.put(SupportedOS.FreeBSD, FREE_BSD);
	    ICONS_MAP.put(SupportedOS.LinuxOS, LINUX_ICON);
	    ICONS_MAP.put(SupportedOS.DefaultOS, DEFAULT_ICON);
	    ICONS_MAP.put(SupportedOS.Ubuntu, UBUNTU);
	    ICONS_MAP.put(SupportedOS.CentOS, CENT_OS);
	    ICONS_MAP.put(SupportedOS.RedHat, RED_HAT);
	    ICONS_MAP.put(SupportedOS.Fedora, FEDORA);
	    ICONS_MAP.put(SupportedOS.Debian, DEBIAN);
	    ICONS_MAP.put(SupportedOS.Gentoo, GENTOO);
	    ICONS_MAP.put(SupportedOS.Magenia, MAGEIA);
	    ICONS_MAP.put(SupportedOS.Raspbian, RASPBIAN);
	    ICONS_MAP.put(SupportedOS.ArchLinux, ARCH_LINUX);
	}

	public static SupportedOS parseOSModel(OSModel model) {

		SupportedOS result;

		String kernel = model.getKernel().toLowerCase(Locale.US);

		String distr = model.getDistr();

		EasyTracker.getTracker().sendEvent("HostIconFactory", "parseOSModel", kernel, 0l);

		if (kernel.equals("darwin")) {
			result = SupportedOS.MacOS;
		} else if (kernel.equals("freebsd")) {
			result = SupportedOS.FreeBSD;
		} else if (kernel.equals("linux")) {
			Pattern p = Pattern.compile(PATTERN_FOR_LINUX);
			Matcher m = p.matcher(distr);
			if (!m.matches()) { // distr wasn't recognized
				return SupportedOS.LinuxOS;
			}
			// Group 1 is the outer alternation, so the scan starts at group 2. The leading .* is
			// greedy, so when several names appear, the one starting last is captured.
			int groupIndexFirst = 2;
			for (int i = groupIndexFirst; i <= m.groupCount(); i++) {
				if (!TextUtils.isEmpty(m.group(i)))
					return SupportedOS.values()[i - groupIndexFirst];
			}
			result = SupportedOS.DefaultOS;
		} else {
			result = SupportedOS.DefaultOS;
		}

		return result;
	}
	
	/**
	 * valueOf needs the exact constant name, such as "CentOS"; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static HostIconId getIcon(String os) {
		return getIcon(SupportedOS.valueOf(os));
	}

	public static HostIconId getIcon(final SupportedOS os) {
		return ICONS_MAP.get(os);
	}

	public static HostIconId getIcon(OSModel os) {
		return getIcon(parseOSModel(os));
	}

}
