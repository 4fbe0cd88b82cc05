/*
 * Computes two values for a Layer and holds the widgets laid out beneath it. read loads an encoded
 * expression, a packed id and a typed list of widgets from a stream. update then resolves
 * currentValue from the expression, or, when there is none, from the largest qualifying widget
 * posX. It resolves baseValue from the layer's posY. -32768 marks an unresolved value, and
 * computeValue and lookupStat pass it on when an input is unresolved, so repeated update passes
 * fill values as the layer's other cells resolve.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Stat {
    /**
     * Filled by read; copy and update both walk it, so read must come first.
     */
    public Widget[] modifiers;
    public Layer context;
    public byte type;
    /**
     * Packed fields are taken from it by ListWidget.extractBitsPair, with selector 0 for the
     * current value and 1 for the base.
     */
    short statId;
    /**
     * currentValue, baseValue, valueBonus and scaledBase all use -32768 for a value not resolved
     * in the current pass.
     */
    protected int currentValue;
    protected int baseValue;
    protected int valueBonus;
    protected int scaledBase;

    /**
     * Encoded value expression; -1 when the value is taken from the modifiers.
     */
    private short sourceId;


    public Stat(Layer context, byte type)
  {
    this.context = context;
    this.type = type;
  }

    /**
     * Evaluates an encoded value expression; -32768 when it can not be resolved.
     */
  protected int computeValue(short expression, int mode)
  {
      int result;

      // Bits 12 to 14 choose the operation, and bit 15 is ignored. 0x3000 has no case and falls to
      // default, giving -32768.
      switch (expression & 0x7000) {
          case 0:
              {
                   // A literal from the low 12 bits: 0x0064 gives 100, and 0x1032 in the next case
                   // gives -50.
                   result = (expression & 0xFFF);
                   break;
              }

          case 4096:
              {
                  result = -(expression & 0xFFF);
                  break;
              }

          case 8192:
              {
                  // Only the low 8 bits form the percentage.
                  int percent = expression & 0xFF;

                  if (mode == 0) {
                      // In mode 0 the percentage applies to the context's posX, less the
                      // currentValue of every cell not itself a percentage. With posX 300, one
                      // fixed cell at 100 and percentage 50, the result is 50 × 200 / 100 = 100.
                      int remaining = context.posX;

                      if(remaining >= 0) {
                          int cellIndex = 0;

                          do {
                              if(cellIndex >= context.cells.length) {
                                  result = (percent * remaining) / 100;
                                  break;
                              }

                              if(context.cells[cellIndex].sourceId != ((short)0xFFFF) && (context.cells[cellIndex].sourceId & 0x7000) == 8192) {
                                  // percentage cells do not take space from the others
                              }
                              else if(context.cells[cellIndex].currentValue > 0) {
                                  remaining -= context.cells[cellIndex].currentValue;
                              }
                              else {
                                  // A fixed cell with no positive value yet makes the whole result
                                  // unresolved, so it is retried on a later pass.
                                  result = -32768;
                                  break;
                              }

                              cellIndex++;
                          } while(true);
                          break;

                      }
                      result = -32768;
                      break;
                  }

                  // In any other mode the percentage applies to the context's posY.
                  result = (percent * context.posY) / 100;
                  break;
              }

          case 16384:
              {
                  int value = lookupStat(expression);

                  if (value == -32768) {
                      result = -32768;
                  }
                  else {
                      // Bits 8 to 11 pick the base value through lookupStat, and the low 8 bits
                      // are the operand.
                      result = value + (expression & 0xFF);
                  }

                  break;
              }

          case 20480:
              {
                  int value = lookupStat(expression);
                  
                  if (value == -32768) {
                      result = -32768;
                  }
                  else {
                      result = value - (expression & 0xFF);
                  }
                  break;
              }

          case 24576:
              {
                  int value = lookupStat(expression);
                  
                  if (value == -32768) {
                      result = -32768;
                  }
                  else {
                      // Example: 0x6115 looks up code 0x100, which is 20, and multiplies it by
                      // 0x15, which is 21, then divides by 10, giving 42.
                      result = (value * (expression & 0xFF)) / 10;
                  }
                  break;
              }

          case 28672:
              {
                  int value = lookupStat(expression);
                  
                  if (value == -32768) {
                      result = -32768;
                  }
                  else {
                      result = (value * (expression & 0xFF)) / 100;
                  }
                  break;
              }

          default:
              {
                  result = -32768;
                  break;
              }

      }

      return result;
  }

    /**
     * Copies this stat for another layer.
     */
  public Stat copy(Layer layer)
  {
     
     // The copy shares type, statId and sourceId but not the computed values, which stay 0 until
     // update runs on it.
     Stat tmps  = new Stat(layer, this.type);
     tmps.statId = this.statId;
     tmps.sourceId = this.sourceId;
     tmps.modifiers = new Widget[modifiers.length];

      for (int z = 0; z < modifiers.length; ++ z)
      {
         // Each widget is copied with the new stat as its parent.
         tmps.modifiers[z] = modifiers[z].copyFor(tmps);
      }

     return tmps ; 
  }

  public Widget createModifier(byte index)
  {
      Widget modifier;

      // Codes 4, 5, 6, 8, 9 and 10 build their widget subclasses; any other code, including 7,
      // builds a plain Widget that keeps the code.
      switch (index) {
          case 4:
              {
                  modifier = new MarqueeItem(this);
                  break;
              }

          case 5:
              {
                  modifier = new DigitPicker(this);
                  break;
              }
          
          case 6:
              {
                  modifier = new OptionSelector(this);
                  break;
              }
          
          case 8:
              {
                  modifier = new ScrollingLabel(this);
                  break;
              }
          
          case 9:
              {
                  modifier = new ListBox(this);
                  break;
              }
          
          case 10:
              {
                  modifier = new TextInput(this);
                  break;
              }

          default:
              {
                  modifier = new Widget(index, this);
                  break;
              }
      }

      return modifier;
  }
    
    /**
     * Recomputes the stat values and lays out the modifiers.
     */
  protected void update(int pass)
  {
      int tmp;

      // Pass 0 clears all four values so everything is worked out again. Later passes only fill
      // values that are still negative.
      if (pass == 0)
      {
          currentValue = -32768;
          baseValue = -32768;
          valueBonus = -32768;
          scaledBase = -32768 ;
      }

      // A value that resolves to a negative number, such as -50 from 0x1032, stays negative and is
      // recomputed on every pass.
      if (currentValue < 0 && sourceId != ((short)0xFFFF))
      {
          currentValue = computeValue(sourceId, 0);
          if (currentValue != -32768)
          {
              valueBonus = currentValue - ListWidget.extractBitsPair(statId, 0, 4, 15);
          }
      }

      if (baseValue < 0)
      {
          // baseValue is copied from posY, so it stays -32768 when the context's posY is
          // unresolved.
          baseValue = context.posY;
          if (baseValue != -32768)
          {
              scaledBase = baseValue - ListWidget.extractBitsPair(statId, 1, 4, 15);
          }
      }

      // Widgets are laid out after this stat's own values and before the fallback below, so the
      // fallback sees their updated posX.
      tmp = 0;
      while (tmp < modifiers.length)
      {
          modifiers[tmp].layout(pass);
          ++tmp;
      }

      if (currentValue < 0 && sourceId == ((short)0xFFFF))
      {
          int tmps = -32768;
          int index = 0;

          for(; index < modifiers.length; index++) {
                  // Widgets with typeFlags 128 or 64, a count above 1 or readValue(0x61) equal to
                  // 2 are skipped. Of the rest, the largest posX wins: posX 40 and 70 give 70.
                  if(modifiers[index].typeFlags != 128 && modifiers[index].typeFlags != 64 && modifiers[index].count <= 0x1 && modifiers[index].readValue(0x61) != 2 && tmps < modifiers[index].posX) {
                          tmps = modifiers[index].posX;
                  }
          }

          valueBonus = tmps;

          // With no qualifying widget valueBonus stays -32768, and currentValue is only set when
          // the maximum is positive.
          if(valueBonus > 0) {
              currentValue = valueBonus + ListWidget.extractBitsPair(statId, 0, 4, 15);
          }
      }
  }

  public void read(DataInputStream stream) throws IOException
  {
    // The fields come in a fixed order: sourceId, statId, a widget count from 0 to 255, then each
    // widget's type byte followed by its own data.
    sourceId = stream.readShort();
    statId = stream.readShort();

    int modifierCount = stream.readUnsignedByte();
    modifiers = new Widget[modifierCount];

    for (int index = 0; index < modifierCount; ++index) {
        byte modifierType = stream.readByte();
        modifiers[index] = createModifier(modifierType);
        modifiers[index].read(stream);
    }

  }
    
  protected int lookupStat(int expression)
  {
      int result;

      // Bits 8 to 11 pick either a fixed constant or a field of the context. Code 0x500 and codes
      // above 0x900 give 0.
      switch (expression & 0xF00) {
          case 0:
              {
                  result = 24;
                  break;

              }

          case 256:
              {
                  result = 20;
                  break;
              }

          case 512:
              {
                  result = 320;
                  break;
              }

          case 768:
              {
                  result = 480;
                  break;
              }

          case 1024:
              {
                  // Reads the font size of the context's owner.
                  result = 480 - context.owner.fontSize;
                  break;
              }

          case 1536:
              {
                  result = context.minY;
                  break;
              }

          case 1792:
              {
                  result = context.minX;
                  break;
              }

          case 2048:
              {
                  result = context.posY;
                  break;
              }

          case 2304:
              {
                  result = context.posX;
                  break;
              }

          default:
              {
                  result = 0;
                  break;
              }

      }

      return result;
  }


}
