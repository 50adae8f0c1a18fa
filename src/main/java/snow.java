/*
 * Runs a downhill ride game as an applet. init fills 10000-entry tables of slope, tree offsets and
 * bump offsets. start launches a thread whose run loads images, shows start lights, then draws a
 * frame into an offscreen image every 50 ms. Each frame moves terrain_pos down the tables, draws
 * every screen row below the top third in perspective through Primitive, and tests collisions
 * against the player at manpos. handleEvent runs on the event thread and changes mandir, speed and
 * terrain_pos, which the loop reads on its next frame; update copies the offscreen image to the
 * screen.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

public class snow extends Applet implements Runnable 
{
  Thread runner;
  Graphics offG; 
  /**
   * pos is the screen row being drawn, posy the sideways drift summed over the rows so far, and
   * terrain_pos the table index of the top visible row.
   */
  int SizeX, SizeY, pos, posy,terrain_pos, terrain_ind;
  double dir;
  double[] terrain;
  int[] sapins, bosses;
  Color c1, c2;
  boolean Couleur;
  Image offImg, ciel, surfer1, surfer2, surfer3, surfer4, surfer0, surfer, sapin0, sapin2, sapin3, sapin4,bosse0;
  MediaTracker tracker;
  /**
   * Steering rate, added as mandir*30 pixels to manpos each frame; key steps of 0.4 keep it within
   * about -1.2 to 1.2.
   */
  double mandir;
  int manpos=SizeX/2;
  /**
   * Jump height in pixels; zero means grounded, and keys are ignored while it is above zero.
   */
  int manhaut;
  AudioClip great, tourne,cool,yeepe,baffe,red,green;
  double speed=10;
  int points;
  /**
   * Race progress: the finish banner starts past 110 and the loop ends at 150.
   */
  double pos_piste;
  int pos_aff;
  boolean race=true, restart=false;
  Font f1 = new Font ("MS Sans Serif", Font.BOLD, 14);
  Font f2 = new Font ("MS Sans Serif", Font.BOLD, 50);

  FontMetrics fm;

  /**
   * Paints a splash screen, then blocks in waitForAll until every tracked image is loaded, so
   * starter and the frame loop never draw a half-loaded sky. Load errors are ignored.
   */
  public void load_imgs()  {
    ciel=getImage(getCodeBase(),"fond3.jpg");
    surfer0=getImage(getCodeBase(),"surfer00.gif");
    surfer1=getImage(getCodeBase(),"surfer01.gif");
    surfer2=getImage(getCodeBase(),"surfer02.gif");
    surfer3=getImage(getCodeBase(),"surfer03.gif");
    surfer4=getImage(getCodeBase(),"surfer04.gif");
    sapin0=getImage(getCodeBase(),"sapin.gif");
    bosse0=getImage(getCodeBase(),"bosse2.gif");
    tracker=new MediaTracker(this);
    tracker.addImage(ciel, 0);
    tracker.addImage(sapin0, 0);
    tracker.addImage(bosse0, 0);
    tracker.addImage(surfer0, 0);
    tracker.addImage(surfer1, 0);
    tracker.addImage(surfer2, 0);
    tracker.addImage(surfer3, 0);
    tracker.addImage(surfer4, 0);
    offG.setColor(Color.black);
    offG.fillRect(0,0,SizeX,SizeY);
    offG.setColor(Color.white);
    offG.setFont(f1);
    offG.drawString("Snow Dream",10,15);
    offG.setFont(new Font("MS Sans Serif", Font.PLAIN, 14));
    offG.drawString("Programming : Jean Martin - jmartin@mail.example",10,35);
    offG.drawString("Test & Advises : Paul Durand - pdurand@mail.example",10,50);
	offG.drawString("Music : Studio Nord - http://music.example",10,65);
	offG.drawString("Sounds : Marc Petit - mpetit@mail.example",10,80);
    offG.setFont(f1);
	offG.drawString("Loading Datas...........",10,100);
    repaint();
    surfer=surfer2;
    try{
      tracker.waitForAll();
    }
    catch (Exception e){}
  }

  public void init()  {
    SizeX=size().width;
    SizeY=size().height;
    // Set again here because the field initializer ran while SizeX was still 0.
    manpos=SizeX/2;
    offImg=createImage(SizeX,SizeY);
    offG=offImg.getGraphics();
    cool = getAudioClip(getCodeBase(), "phamtoms.au");
    tourne = getAudioClip(getCodeBase(), "tourne.au");
    yeepe = getAudioClip(getCodeBase(), "yeepe2.au");
    baffe = getAudioClip(getCodeBase(), "baffe.au");
    red = getAudioClip(getCodeBase(), "red.au");
    green = getAudioClip(getCodeBase(), "green.au");
    great = getAudioClip(getCodeBase(), "great.au");
    offG.setFont(f1);
    c1=Color.red;
    c2=Color.blue;
    terrain=new double[10000];
    sapins=new int[10000];
    dir=2;
    terrain_pos=0;
    while (terrain_pos < 10000) {
    if (dir < 2) dir+=0.5;
    if (dir > 2) dir-=0.5;
    // A new slope is picked only when dir returns to 2: (int) truncates 5 minus a value in [0,10)
    // to an integer from -4 to 5. Then each entry steps 0.5 back toward 2, e.g. 5, 4.5, 4 ... 2.5,
    // then a new pick.
    if (dir==2) dir=(int)(5-Math.random()*10);

    terrain[terrain_pos]=dir;
    // About 1 step in 100 gets a tree, with a sideways offset in about -200..200.
    if ((Math.random() * 100)>99)
	{
		sapins[(terrain_pos)]=(int) (200-Math.random()*400);
	}
    else
		sapins[(terrain_pos)]=0;
	
	terrain_pos++;
  }
  // This second pass rewrites terrain with a fresh slope sequence and places bumps on about 1 step
  // in 500.
  bosses=new int[10000];
    dir=2;
    terrain_pos=0;
    while (terrain_pos < 10000) {
    if (dir < 2) dir+=0.5;
    if (dir > 2) dir-=0.5;
    if (dir==2) dir=(int)(5-Math.random()*10);

    terrain[terrain_pos]=dir;
    if ((Math.random() * 500)>499)
	{
		bosses[(terrain_pos)]=(int) (200-Math.random()*400);
	}
    else
		bosses[(terrain_pos)]=0;
	
	terrain_pos++;
  }
  }




 public boolean handleEvent(Event e)  {
 int key;
  // Input is read only on the ground, so steering and braking are frozen mid-jump.
  if ((e.id == Event.KEY_PRESS) && (manhaut==0)) {
  key=e.key;
   if ((key==52) && (race==true)) // 4
    {
  	 surfer=surfer1;
	 if (mandir>-1) mandir-=0.4;
	 // The sound plays only when the turn still points the other way, i.e. while reversing.
	 if (mandir>0) tourne.play();
       }
    if ((key==53) && (race==true)) // 5
	{
	speed=0;
	}
    if ((key==54) && (race==true)) // 6
    {
        surfer=surfer3;
       if (mandir<1) mandir+=0.4;
       if (mandir<0) tourne.play();
     }
    if (key==53)
     terrain_pos-=5; 
	// Sets the sprite from mandir, replacing the sprite picked in the branches above.
	position();
	if (((key==114) || (key==82)) && (restart==true))
	{
	  // Stopping and starting makes a new thread, and run() resets race, score and speed.
	  stop();
	  start();
	}
   }
  return true;
  }

  public void position()
  {
	surfer=surfer2;
	// The 0.01 margins absorb rounding, since repeated 0.4 steps may not land exactly on 0.
	if (mandir<-0.01) surfer=surfer1;
	if (mandir>0.01) surfer=surfer3;
	if (mandir<-0.5) surfer=surfer0;
	if (mandir>0.5) surfer=surfer4;
  }

  public void start()  {
    runner = new Thread(this);
    runner.start();
  }

  public void stop()  {
    cool.stop();
    runner.stop();
    runner = null;
  }

  public void starter()  {
    offG.drawImage(ciel,0,0,this);
    offG.setColor(Color.black);
    offG.fillRoundRect(SizeX/4,SizeY/4,SizeX/2,SizeY/8,10,10);
    offG.setColor(Color.red);
    offG.fillOval(SizeX/4+SizeX/16,SizeY/4,SizeX/8,SizeY/8);
    repaint();
    red.play();
    try {Thread.sleep(1000);} catch (InterruptedException e){};
    offG.setColor(Color.yellow);
    offG.fillOval(SizeX/4+3*SizeX/16,SizeY/4,SizeX/8,SizeY/8);
    repaint();
    red.play();
    try {Thread.sleep(1000);} catch (InterruptedException e){};
    offG.setColor(Color.green);
    offG.fillOval(SizeX/4+5*SizeX/16,SizeY/4,SizeX/8,SizeY/8);
    repaint();
    green.play();
    try {Thread.sleep(400);} catch (InterruptedException e){};
  }

  public void run()  {
    race=true;
    restart=false;
    pos_piste=0;
    points=0;
    speed=20;
    terrain_pos=9000;
    manhaut=0;
    showStatus("Santa Clauss is going back home...");
    offG.setFont(f2);
    load_imgs();
    starter();
    cool.loop();
    offG.setFont(f1);
       // Frame loop.
       while(pos_piste<150) {
       // The race ends when pos_piste reaches 150. At the top speed of 40 each frame adds 0.5; past 110
       // the speed is set to 80, so each frame adds 1.
       pos_piste+=(speed/80);
       posy=0;
       if (speed<40) speed+=0.5;
       terrain_pos-=(int)speed;
       // Wrapping at 1000 to 9000 keeps terrain_pos plus the visible rows below 10000 while the
       // screen is under about 1500 pixels tall.
       if (terrain_pos<1000) terrain_pos=9000;
       offG.drawImage(ciel,0,0,this);	// affichage ciel

       if (race==true) //panneau d'affichage
       {
        // Speed is shown doubled, so the top speed of 40 reads as 80.
        String s= "Vitesse :"+String.valueOf((int)(speed*2))+" Kms";
        String s2= "Points :"+String.valueOf(points);
        offG.setColor(Color.black);
        // Black text drawn 2 pixels off, then white on top, gives a drop shadow.
        offG.drawString(s,52,22);
        offG.drawString(s2,52,42);
        offG.setColor(Color.white);
   	 	offG.drawString(s,50,20);
				offG.drawString(s2,50,40);
       }

	 terrain_ind=0;
	 pos=SizeY/3;
 	 while (pos < SizeY) {
	  dir=terrain[terrain_pos+terrain_ind];
	  terrain_ind++;
	  posy=(int)(posy + dir);

  	 // The tree and bump tables are read one entry ahead of the slope, because terrain_ind was
  	 // already incremented.
  	 Primitive(posy,pos,(int)dir,sapins[(terrain_pos+terrain_ind)],bosses[(terrain_pos+terrain_ind)]);

        pos++;
       }
       offG.setColor(new Color(200,200,200));
       // Shadow centred at manpos+75, the same point Primitive uses for collisions.
       offG.fillOval(manpos+65,SizeY-50,20,20);
       offG.drawImage(surfer,manpos,SizeY-150-manhaut,this);
       // Fall rate is (60-speed)/2 per frame: at speed 40 a 60-pixel jump lasts 6 frames.
       if (manhaut>0) manhaut-=(int)((60-speed)/2);
       if (manhaut<0) manhaut=0;
       manpos=(int)(manpos+mandir*30);
       // Steering stops at the edges; manpos is not clamped, so it may end slightly outside.
       if ((manpos>SizeX-100) || (manpos<0))
       {
	 mandir=0;
	 position();
       }	

        if (race==true) 
		{
        offG.setColor(Color.white);
        offG.fillRoundRect(SizeX-70,10,50,150,20,20);
		offG.setColor(Color.lightGray);
		offG.fillOval(SizeX-50,20,10,10);
		offG.fillOval(SizeX-50,130,10,10);
		offG.drawLine(SizeX-45,25,SizeX-55,70);
		offG.drawLine(SizeX-55,70,SizeX-35,100);
		offG.drawLine(SizeX-35,100,SizeX-45,135);
		offG.drawLine(SizeX-46,25,SizeX-56,70);
		offG.drawLine(SizeX-56,70,SizeX-36,100);
		offG.drawLine(SizeX-36,100,SizeX-46,135);
		offG.setColor(Color.blue);
        // This traces the map marker along the same three line segments drawn above: x goes 0 to
        // -10 up to 45, -10 to 10 up to 75, and back to 0 at 110, where the route ends.
        if ((int)pos_piste<135) 
			pos_aff=(int) (10-10*((pos_piste-75)/35));
		if ((int)pos_piste<75) 
			pos_aff=(int) (-10+20*((pos_piste-45)/30));
		if ((int)pos_piste<45) 
			pos_aff=(int) (-10*((pos_piste)/45));
	
		offG.fillOval(SizeX-47+pos_aff,23+(int)pos_piste,5,5);
		}
       if (pos_piste>110)
       {
         manhaut=0;
         mandir=0;
         surfer=surfer2;
         race=false;
         // pos_aff grows by about 1 per frame, making the banner font and box grow with it.
         pos_aff=(int)(pos_piste-110);
         offG.setFont(new Font ("MS Sans Serif", Font.BOLD, pos_aff+1));
         offG.setColor(Color.blue);
         offG.fillRoundRect(SizeX/2-pos_aff*4,SizeY/2,8*pos_aff,2*pos_aff,15,15);
         offG.setColor(Color.white);
         Centre_txt("End of Ride",SizeY/2-5+pos_aff);
         Centre_txt(String.valueOf(points)+" Points",SizeY/2-5+2*pos_aff);
		 speed=80;
       }
         offG.setFont(f1);
       repaint();
       try {Thread.sleep(50);} catch (InterruptedException e) {}
     }
    cool.stop();
    great.play();
    restart=true;
    // restart is cleared when run() starts the next ride; the loop ends only when the thread is stopped.
    while (restart)
    {
      offG.setFont(new Font ("MS Sans Serif", Font.BOLD, 30));
      offG.setColor(Color.black);
      Centre_txt("PRESS R TO RESTART",SizeY/2-5+3*pos_aff);
      offG.setColor(Color.red);
      Centre_txt("PRESS R TO RESTART",SizeY/2-7+3*pos_aff);
      repaint();
      try {Thread.sleep(50);} catch (InterruptedException e) {}
    }
  }


 /**
  * Drawing the whole offscreen image without clearing first avoids flicker.
  */
 public void update(Graphics g) {
   g.drawImage(offImg, 0, 0, this);
   paint(g);
 }

 /**
  * Measures with offG's current font, so callers set the font before calling.
  */
 public void Centre_txt(String s, int pos_y)
 {
   int pos_x,res;
   fm=offG.getFontMetrics();
   res=fm.stringWidth(s);
   pos_x=SizeX/2-res/2;
   offG.drawString(s,pos_x,pos_y);
 }


  public void paint(Graphics g) {}


  public void Primitive(int posyi, int posi, int diri,int sapini,int bossei)
  {
     int x;
     int pos_bosse;
     int pos_sapin;
     // x is a depth scale from the row and drift: SizeY=300, row 100, drift 0 gives
     // (int)(5.5*9700/300)=177, and row 300 gives 544.
     x=(int) (5.5*((100*(posi+posyi))-SizeY)/SizeY);
     pos_bosse=SizeX/2-bossei*x/500;
     pos_sapin=SizeX/2-sapini*x/500;
     // The colour chosen here is replaced at once by the shading below.
     if (Couleur==true)
     {
        Couleur=false;
     offG.setColor(c1);
      }
    else
    {
        Couleur=true;
        offG.setColor(c2);
       }
	 // Slope shades the snow: dir from -4 to 5 gives greys 212 to 230.
	 offG.setColor(new Color(220+diri*2,220+diri*2,220+diri*2));
     // With SizeX=400 and x=177, 40000/177-100=125, so the piste spans 125 to 275; at x=544 it is
     // wider than the screen.
     offG.drawLine(0,(posi-SizeY/4)-x/100,(100*SizeX)/x-100,posi);
     offG.drawLine(SizeX-(100*SizeX)/x+100,posi,SizeX,(posi-SizeY/4)-x/100);
     offG.setColor(new Color(250+diri,250+diri,250+diri));
     offG.drawLine((100*SizeX)/x-100,posi,SizeX-(100*SizeX)/x+100,posi);
	 if (bossei!=0) offG.drawImage(bosse0,pos_bosse,posi-40,this);
	 if ((bossei!=0) && (speed>10) && (race==true))
	 {
	   // Player centre manpos+75 within a 76-pixel window around the bump near the bottom launches
	   // a jump of 1.5 times speed; at speed 40 that is 60 pixels and 6 points.
	   if ((posi>SizeY-40) && (manpos+75>pos_bosse-10) && (manpos+75<pos_bosse+66))
	   {
		   manhaut=(int) (speed+speed/2);
		   yeepe.play();
		   points+=manhaut/10;
	   }
	 }
	 if ((sapini!=0) && (race==true))
	 {
	 offG.drawImage(sapin0,pos_sapin,posi-100,this);
	   // A tree only hits a grounded player in the bottom 80 rows, dropping speed to 5 and one
	   // point.
	   if (posi>SizeY-80) 
	      if (manhaut==0)
	        if ((manpos+75>pos_sapin+20) && (manpos+75<pos_sapin+51))
             if (speed>8)
		       {
			      baffe.play();
			      speed=5; 
				  if (points>0) points--;
			   }
	 }
  }  
}
