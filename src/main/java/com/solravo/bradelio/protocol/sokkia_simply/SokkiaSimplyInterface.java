package com.solravo.bradelio.protocol.sokkia_simply;

import static cn.liuyanbing.surveyor.constants.BradeLioStringConstants.bradeLioString;

import com.solravo.coordlib.util.CoordUtil;
import com.solravo.bradelio.TsConfig;
import com.solravo.bradelio.TsException;
import com.solravo.bradelio.TsListener;
import com.solravo.bradelio.enums.TargetTypeEnum;
import com.solravo.bradelio.protocol.sokkia_full.SokkiaFullInterface;
import com.solravo.bradelio.sentence.Sentence;
import com.solravo.utils.ThreadPoolUtil;

public abstract class SokkiaSimplyInterface extends SokkiaFullInterface {

    public SokkiaSimplyInterface(boolean isSupportCoordinate, boolean isAck) {
        super(isSupportCoordinate, false, isAck);
    }

    @Override
    public void init() {

    }

    @Override
    public void requestChangeHr(double hr) {
        if (TsConfig.getInstance().getTargetType()==TargetTypeEnum.REFLECTOR_LESS) {
            TsConfig.getInstance().setRefLessHr(hr);
        } else {
            TsConfig.getInstance().setRefUseHr(hr);
        }
        TsConfig.getInstance().save();
        for (TsListener.ChangeHrListener changeHrListener:TsListener.getInstance().changeHrListeners) {
            ThreadPoolUtil.executeInMain(()->changeHrListener.onChangeHrSuccess(hr));
        }
    }

    @Override
    public void requestSetupStation() {
        for (TsListener.TsSetupStationListener setupStationListener:TsListener.getInstance().setupStationListeners) {
            setupStationListener.onSetupStationSuccess();
        }
    }

    @Override
    public void processSentence(Sentence sentence) {
        // control reply without measurement data
        if ("\u0006006\u0003".equals(sentence.getOriginal())) {
            return;
        }
        String sentenceNoSpace = sentence.getOriginal().replaceAll(bradeLioString(723),
                bradeLioString(724));
        if (state == 5) {
            state=0;
            if (sentence.getOriginal().contains(bradeLioString(720)) ||
                    sentence.getOriginal().contains(bradeLioString(719)) ||
                    sentence.getOriginal().contains(bradeLioString(718)) ||
                    sentence.getOriginal().contains(bradeLioString(717))) {
                setCoordinate(new TsException(bradeLioString(707),
                        sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains(bradeLioString(716))) {
                setCoordinate(new TsException(bradeLioString(703),
                        sentence.getOriginal()));
                return;
            }
            try {
                String[] EdArr = sentenceNoSpace.replaceFirst(bradeLioString(722),
                        bradeLioString(724)).split(bradeLioString(721),-2);
                double hr=Double.parseDouble(EdArr[2]);
                TsConfig.getInstance().setHr(hr);
                double x=Double.parseDouble(EdArr[4]);
                double y=Double.parseDouble(EdArr[5]);
                double z=Double.parseDouble(EdArr[6]);
                setCoordinate(x,y,z);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinate(new TsException(bradeLioString(711),
                        sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinate(new TsException(bradeLioString(715),
                        sentence.getOriginal()));
            }
        } else if (state == 7) {
            state = 0;
            if (sentence.getOriginal().contains(bradeLioString(720)) ||
                    sentence.getOriginal().contains(bradeLioString(719)) ||
                    sentence.getOriginal().contains(bradeLioString(718)) ||
                    sentence.getOriginal().contains(bradeLioString(717))) {
                setCoordinate(new TsException(bradeLioString(707),
                        sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains(bradeLioString(716))) {
                setCoordinate(new TsException(bradeLioString(703),
                        sentence.getOriginal()));
                return;
            }
            try {
                if (sentenceNoSpace.length() >= 21) {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(14, 21)) / 10000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(sentenceNoSpace.substring(7, 14)) / 10000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 7)) / 1000.0;
                    setCoordinateBySdHaVa(SD, ha_radian, va_radian);
                } else {
                    setCoordinateBySdHaVa(new TsException(bradeLioString(709),
                            sentence.getOriginal()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setCoordinateBySdHaVa(new TsException(bradeLioString(708),
                        sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setCoordinateBySdHaVa(new TsException(bradeLioString(714),
                        sentence.getOriginal()));
            }
        } else if (state==10) {
            state=0;
            if (sentence.getOriginal().contains(bradeLioString(720)) ||
                    sentence.getOriginal().contains(bradeLioString(719)) ||
                    sentence.getOriginal().contains(bradeLioString(718)) ||
                    sentence.getOriginal().contains(bradeLioString(717))) {
                setSdAngles(new TsException(bradeLioString(707),
                        sentence.getOriginal()));
                return;
            }
            if (sentence.getOriginal().contains(bradeLioString(716))) {
                setSdAngles(new TsException(bradeLioString(703),
                        sentence.getOriginal()));
                return;
            }
            try {
                if (sentenceNoSpace.length() >= 21) {
                    double ha_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(
                            sentenceNoSpace.substring(14, 21)) / 10000.0, true);
                    double va_radian = CoordUtil.dmsDoubleToRadian(Double.parseDouble(
                            sentenceNoSpace.substring(7, 14)) / 10000.0, true);
                    double SD = Double.parseDouble(sentenceNoSpace.substring(0, 7)) / 1000.0;
                    setSdAngles(SD,ha_radian,va_radian);
                } else {
                    setSdAngles(new TsException(bradeLioString(709),
                            sentence.getOriginal()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setSdAngles(new TsException(bradeLioString(708),
                        sentence.getOriginal()));
            } catch (Exception e) {
                e.printStackTrace();
                setSdAngles(new TsException(bradeLioString(714),
                        sentence.getOriginal()));
            }
        }
    }

}
