package com.cylebex.droidicon;

public final class R {
	public static final class attr {
		public static final int db_icon=0x7f010059;
		public static final int db_icon_color=0x7f010058;
		public static final int db_size=0x7f01005a;
		public static final int db_alpha=0x7f01005f;
		public static final int db_contour_color=0x7f01005c;
		public static final int db_bg_color=0x7f010057;
		public static final int db_contour_width=0x7f01005e;
		public static final int db_draw_contour=0x7f01005d;
		public static final int db_icon_padding=0x7f01005b;
	}
	public static final class color {
		public static final int amethyst=0x7f0b0095;
		public static final int android=0x7f0b0096;
		public static final int behance=0x7f0b009d;
		public static final int black=0x7f0b009e;
		public static final int carrot=0x7f0b00ab;
		public static final int dribble=0x7f0b00db;
		public static final int dropbox=0x7f0b00dc;
		public static final int evernote=0x7f0b00e0;
		public static final int facebook=0x7f0b00e5;
		public static final int foursquare=0x7f0b00ee;
		public static final int github=0x7f0b00f0;
		public static final int googleplus=0x7f0b00f1;
		public static final int instagram=0x7f0b0101;
		public static final int lastfm=0x7f0b0105;
		public static final int linkedin=0x7f0b010b;
		public static final int paypal=0x7f0b011b;
		public static final int pinterest=0x7f0b011c;
		public static final int pumpkin=0x7f0b0129;
		public static final int rdio=0x7f0b012a;
		public static final int skype=0x7f0b0139;
		public static final int soundcloud=0x7f0b013d;
		public static final int spotify=0x7f0b013e;
		public static final int stackoverflow=0x7f0b013f;
		public static final int stumbleupon=0x7f0b0140;
		public static final int sunflower=0x7f0b0141;
		public static final int trello=0x7f0b016a;
		public static final int tumblr=0x7f0b016b;
		public static final int twitter_bg=0x7f0b016e;
		public static final int twitter_blue=0x7f0b016f;
		public static final int vimeo=0x7f0b0170;
		public static final int white=0x7f0b0171;
		public static final int youtube=0x7f0b0174;
	}
	public static final class id {
		public static final int container=0x7f0d008c;
		public static final int view_icon=0x7f0d0096;
	}
	public static final class drawable {
		public static final int badge=0x7f02003c;
		public static final int ic_launcher=0x7f0200a8;
		public static final int test=0x7f020124;
	}
	public static final class layout {
		public static final int badge=0x7f030028;
		public static final int premade_badge=0x7f03008b;
	}
	public static final class raw {
		public static final int entypo=0x7f070001;
		public static final int entypo_social=0x7f070002;
		public static final int fontawesome_webfont=0x7f070003;
		public static final int meteocons=0x7f070008;
		public static final int iconic=0x7f070006;
		public static final int google_material_design=0x7f070004;
	}
	public static final class string {
		public static final int app_name=0x7f080017;
	}
	public static final class styleable {
		/** Attributes that can be used with a DroidiconBadge.
       @see #DroidiconBadge_db_alpha
       @see #DroidiconBadge_db_bg_color
       @see #DroidiconBadge_db_contour_color
       @see #DroidiconBadge_db_contour_width
       @see #DroidiconBadge_db_draw_contour
       @see #DroidiconBadge_db_icon
       @see #DroidiconBadge_db_icon_color
       @see #DroidiconBadge_db_icon_padding
       @see #DroidiconBadge_db_size
     */
		public static final int[] DroidiconBadge = {
			0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a,
			0x7f01005b, 0x7f01005c, 0x7f01005d, 0x7f01005e,
			0x7f01005f
		};
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_alpha}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_alpha
		*/
		public static final int DroidiconBadge_db_alpha = 8;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_bg_color}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_bg_color
		*/
		public static final int DroidiconBadge_db_bg_color = 0;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_contour_color}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_contour_color
		*/
		public static final int DroidiconBadge_db_contour_color = 5;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_contour_width}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_contour_width
		*/
		public static final int DroidiconBadge_db_contour_width = 7;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_draw_contour}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_draw_contour
		*/
		public static final int DroidiconBadge_db_draw_contour = 6;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_icon}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_icon
		*/
		public static final int DroidiconBadge_db_icon = 2;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_icon_color}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_icon_color
		*/
		public static final int DroidiconBadge_db_icon_color = 1;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_icon_padding}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_icon_padding
		*/
		public static final int DroidiconBadge_db_icon_padding = 4;
		/**
		  <p>This symbol is the offset where the {@link com.cylebex.droidicon.R.attr#db_size}
  attribute's value can be found in the {@link #DroidiconBadge} array.
		  @attr name com.cylebex.droidicon:db_size
		*/
		public static final int DroidiconBadge_db_size = 3;
	};
}
